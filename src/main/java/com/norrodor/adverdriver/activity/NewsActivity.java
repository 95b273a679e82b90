/*
 * Lists published news items and opens a detail screen for the tapped one. Items come from the
 * saved instance state when the activity is recreated, otherwise from the local news table, and
 * from the server only when both are empty or the user refreshes. A server reply replaces the
 * whole table and the adapter contents, and a data-set observer keeps the empty-state view in step
 * with the adapter.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.adapter.NewsAdapter;
import com.norrodor.adverdriver.datalayer.entity.DAOEntityObject;
import com.norrodor.adverdriver.datalayer.entity.News;
import com.norrodor.adverdriver.datalayer.method.GetNews;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends AbstractActivity {

    final private static int REQUEST_LOADING_NEWS = 200;

    ListView listView;
    NewsAdapter newsAdapter;
    /**
     * List handed to the adapter and saved in the instance state; replaced by the bundle copy
     * before the adapter is built.
     */
    ArrayList<News> storage = new ArrayList<News>();

    @Override
    public void onCreate(Bundle saveInstanse) {

        super.onCreate(saveInstanse);

        // Get storage news from Bundle
        if(saveInstanse != null) {
            storage = saveInstanse.getParcelableArrayList("storage");
        }

        // Initialisation view
        setContentView(R.layout.news_list);
        listView       = (ListView) findViewById(R.id.listView);
        newsAdapter    = new NewsAdapter(this, storage);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
                // The detail screen gets the whole News parcel for the tapped row.
                startActivity( intent.putExtra("news", newsAdapter.getItem(position)) );
            }
        });

        // Every adapter change re-checks the empty view, so loads from disk or the network need no
        // separate call.
        newsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                showHideEmptyView();
            }
        });

        // Sources are tried in order: restored list, then database, then the network only if still
        // empty. A restored non-empty list causes no adapter change, so the empty view is set
        // directly.
        if(storage.isEmpty()) {
            loadFromLocalStorage();
            if(storage.isEmpty()) {
                loadFromRemoteStorage();
            }
        } else {
            showHideEmptyView();
        }

        setTitle("\u041d\u043e\u0432\u043e\u0441\u0442\u0438");
    }

    public void showHideEmptyView() {
        if(newsAdapter.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    protected void loadFromLocalStorage() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only published rows, newest first by _id.
        List<News> storage = News.fetchAll(News.class, db, "is_publish = 1", null, "_id DESC");
        newsAdapter.replaceAll(storage);
        DatabaseManager.getInstance().closeDatabase();
    }

    protected void loadFromRemoteStorage() {
        startMenuItemLoadingAnimation();
        // Needs no extras; the reply arrives in onActivityResult under REQUEST_LOADING_NEWS.
        startRequestWithDialog(GetNews.class, null, REQUEST_LOADING_NEWS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stops the animation for any outcome of the news request, successful or not.
        if(requestCode == REQUEST_LOADING_NEWS) {
            clearMenuItemLoadingAnimation();
        }

        if(resultCode == Activity.RESULT_OK) {

            if(requestCode == REQUEST_LOADING_NEWS) {

                News[] arrays = ArrayHelper.getParcelableArrayExtra(data, "response", News.class);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // The table is emptied before inserting so it holds exactly the latest server
                // list, and items the server no longer sends are dropped.
                DAOEntityObject.TRUNCATE(db, "news");
                News.insertAll(News.class, db, arrays);
                DatabaseManager.getInstance().closeDatabase();
                newsAdapter.replaceAll(arrays);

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
        // Hides the news action, since this screen already shows the news.
        hideActionElement(menu, R.id.action_news);
        return bRez;
    }

    @Override
    protected void refreshAction(MenuItem menuItem) {
        // Refresh always asks the server and skips the local table.
        loadFromRemoteStorage();
    }
}
