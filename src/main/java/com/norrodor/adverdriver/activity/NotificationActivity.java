/*
 * Lists notifications from one of three sources: a saved-state bundle, the local SQLite table, or
 * a server request started through the base activity's request-with-dialog flow. The server reply
 * arrives in onActivityResult and replaces both the whole "notifications" table and the adapter
 * contents. An observer on the adapter toggles the "empty" text whenever the adapter reports a
 * data change. The refresh menu action repeats the server request.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.adapter.NotificationAdapter;
import com.norrodor.adverdriver.datalayer.entity.DAOEntityObject;
import com.norrodor.adverdriver.datalayer.entity.Notification;
import com.norrodor.adverdriver.datalayer.method.GetNotifications;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends AbstractActivity {
    /**
     * Request code that lets onActivityResult recognise the reply to this screen's notification
     * request.
     */
    private static final int REQUEST_LOADING_NOTIFICATIONS = 200;

    ListView listView;
    NotificationAdapter notificationAdapter;
    private TextView emptyView;
    /**
     * Backing list handed to the adapter; onSaveInstanceState writes it under "storage" and
     * onCreate reads it back.
     */
    ArrayList<Notification> storage = new ArrayList<Notification>();

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.news_list);

        if (saveInstanse != null) {
            storage = saveInstanse.getParcelableArrayList("storage");
        }

        emptyView = (TextView) findViewById(R.id.empty);

        listView = (ListView) findViewById(R.id.listView);
        notificationAdapter = new NotificationAdapter(this, storage);
        listView.setAdapter(notificationAdapter);
        // Each change the adapter reports recomputes the empty view's visibility, so the empty
        // text follows the data without separate calls.
        notificationAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                showHideEmptyView();
            }
        });

        // Restored state wins; otherwise the database is read, and only when that also yields
        // nothing is the network used. For example, a first launch with an empty table starts a
        // server request.
        if (storage.isEmpty()) {
            loadFromLocalStorage();

            if (storage.isEmpty()) {
                loadFromRemoteStorage();
            }
        } else {
            // Restoring data reports no change to the observer, so visibility is set directly
            // here.
            showHideEmptyView();
        }

        setTitle("Уведомления");
        emptyView.setText("Нет уведомлений");
    }

    public void showHideEmptyView() {
        if (notificationAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void loadFromLocalStorage(){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Reads all rows without a filter, newest first by primary key.
        List<Notification> notifications = Notification.fetchAll(Notification.class, database, null, null, "_id DESC");
        notificationAdapter.replaceAll(notifications);
        DatabaseManager.getInstance().closeDatabase();
    }

    protected void loadFromRemoteStorage() {
        startMenuItemLoadingAnimation();

        startRequestWithDialog(
                GetNotifications.class,
                null,
                REQUEST_LOADING_NOTIFICATIONS
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The animation is cleared for this request whatever the result code, so a cancelled or
        // failed request does not leave it running.
        if (requestCode == REQUEST_LOADING_NOTIFICATIONS) {
            clearMenuItemLoadingAnimation();
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_LOADING_NOTIFICATIONS) {
                Notification[] notifications = ArrayHelper.getParcelableArrayExtra(data, "response", Notification.class);

                // Insert new items into database
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
                // The table is emptied before inserting, so the local copy holds only the latest
                // server reply; the database is opened and closed around both steps.
                DAOEntityObject.TRUNCATE(sqLiteDatabase, "notifications");
                Notification.insertAll(Notification.class, sqLiteDatabase, notifications);
                DatabaseManager.getInstance().closeDatabase();

                notificationAdapter.replaceAll(notifications);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("storage", storage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRez = super.onCreateOptionsMenu(menu);

        hideActionElement(menu, R.id.action_news);

        return bRez;
    }

    @Override
    protected void refreshAction(MenuItem menuItem) {
        // Refresh always goes to the server and skips the local table.
        loadFromRemoteStorage();
    }
}
