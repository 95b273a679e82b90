/*
 * Lists finished trip sessions for one driver campaign, whose id arrives as the
 * "driver_campaign_id" extra, and opens ShowSessionActivity for a tapped row. On a fresh start it
 * reads the local "session" table and asks the server only when that is empty; the refresh action
 * always asks the server. Sessions from the server replace this campaign's finished rows in both
 * the database and the adapter. An "empty" text is hidden while loading and shown or hidden after
 * each update.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.adapter.SessionListAdapter;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.method.advert.GetSessions;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ArrayHelper;

import java.util.List;

public class SessionListActivity extends AbstractActivity {

    private static final int REQUEST_GET_SESSIONS = 200;

    ListView listView;
    SessionListAdapter sessionListAdapter;
    long driver_campaign_id;

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.session_list);

        changeTypeface(new int[]{R.id.empty}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        listView = (ListView) findViewById(R.id.listView);
        sessionListAdapter = new SessionListAdapter(getContext());

        // getExtras() must be non-null here; if the key is absent, getLong reads 0.
        driver_campaign_id = getIntent().getExtras().getLong("driver_campaign_id");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Session item = sessionListAdapter.getItem(position);
                Intent intent = new Intent(SessionListActivity.this, ShowSessionActivity.class);
                intent.putExtra("session", item);
                startActivity(intent);
            }
        });
        listView.setAdapter(sessionListAdapter);

        // Data is loaded only on a fresh start, not when the activity is restored from saved
        // state.
        if (saveInstanse == null) {
            loadFromLocalStorage();
            if (sessionListAdapter.isEmpty()) {
                loadFromRemoteStorage(false);
            }
        }

        setTitle("История поездок");
    }

    /**
     * Загружает из БД
     */
    public void loadFromLocalStorage() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Selects only sessions that have an end time and belong to this campaign, newest row
            // id first; for campaign 42 the bound parameter is "42".
            List<Session> sessions = Session.fetchAll(
                    Session.class,
                    database,
                    "end_time IS NOT NULL AND driver_campaign_id = ?",
                    new String[]{String.valueOf(driver_campaign_id)},
                    "_id DESC"
            );

            sessionListAdapter.replaceAll(sessions);
            postNotify();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Загружает с сервера, обновляет список, записывает в БД
     */
    public void loadFromRemoteStorage(boolean isSilent) {
        // Silent mode calls GetSessions directly with a callback, with no dialog or animation, and
        // shows errors as a toast. The other branch uses the dialog request flow, whose reply
        // comes back in onActivityResult.
        if (isSilent) {
            GetSessions getSessions = new GetSessions(this);
            getSessions.start(Long.valueOf(driver_campaign_id), new WebServiceHttpClientProtocol() {

                @Override
                public void successResult(WebServiceHttpClient sender, Object entityObject) {
                    didLoadSessions((Session[]) entityObject);
                }

                @Override
                public void errorResult(WebServiceHttpClient sender, int errorCode, String message) {
                    toast(message);
                }
            });
        } else {
            startMenuItemLoadingAnimation();
            // The campaign id is sent to the request under the key "id".
            Intent request = new Intent().putExtra("id", driver_campaign_id);
            startRequestWithDialog(GetSessions.class, request, REQUEST_GET_SESSIONS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For this request the animation is cleared on any result, and that also reveals the empty
        // text when the list is still empty.
        if (requestCode == REQUEST_GET_SESSIONS) {
            if (resultCode == Activity.RESULT_OK) {
                Session[] sessions = ArrayHelper.getParcelableArrayExtra(data, "response", Session.class);
                didLoadSessions(sessions);
            }
            clearMenuItemLoadingAnimation();
        }

    }

    @Override
    protected void startMenuItemLoadingAnimation() {
        super.startMenuItemLoadingAnimation();

        // The empty text is hidden while loading so it does not show next to the loading
        // indicator.
        findViewById(R.id.empty).setVisibility(View.GONE);
    }

    @Override
    protected void clearMenuItemLoadingAnimation() {
        super.clearMenuItemLoadingAnimation();

        if (sessionListAdapter.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * После удачной загрузки Session[] с сервера, она сейчас при помощи этого
     * метода попадает в список и БД
     *
     * @param sessions
     */
    private void didLoadSessions(Session[] sessions) {
        // An empty server reply leaves the database and the list untouched, so a response with
        // zero sessions never wipes the cached ones.
        if (sessions.length != 0) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            // Remove finished sessions of this campaign
            String strFilter = "end_time IS NOT NULL AND driver_campaign_id = ?";
            String[] strParams = new String[]{String.valueOf(driver_campaign_id)};

            // The delete uses the same filter as the local read, so only this campaign's finished
            // rows are replaced; open sessions and other campaigns keep their rows.
            database.delete("session", strFilter, strParams);

            // Insert entries
            Session.insertAll(Session.class, database, sessions);

            DatabaseManager.getInstance().closeDatabase();

            // add sessions to the list
            sessionListAdapter.replaceAll(sessions);

            postNotify();
        }
    }

    /**
     * Sets the empty text from the adapter's contents; unlike clearMenuItemLoadingAnimation, it
     * also hides the text when rows exist.
     */
    private void postNotify() {
        if (sessionListAdapter.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshAction(MenuItem menuItem) {
        loadFromRemoteStorage(false);
    }

}
