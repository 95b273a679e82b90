/*
 * Shared base for the campaign tabs: the host calls reloadAction with a callback and a menu item,
 * the tab keeps both in its fields, and it hands the item back through finishAction when the
 * reload ends.
 */
package com.norrodor.adverdriver.activity.fragment;

import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

/**
 * Base of the campaign list tabs. The host asks a tab to reload through reloadAction and is told
 * through IAbstractCampaignListFragment when the reload is over.
 */
public abstract class AbstractCampaignListFragment extends ListFragment {

    /**
     * Callback of the last reloadAction; null until the host asked for a reload.
     */
    protected IAbstractCampaignListFragment mIAbstractCampaignListFragment;

    /**
     * The menu item that started the reload, handed back through finishAction.
     */
    protected MenuItem mActiveMenuItem;

    /**
     * Reloads the list from the server, showing progress, and calls listener.finishAction with
     * menuItem when done.
     */
    public abstract void reloadAction(IAbstractCampaignListFragment listener, MenuItem menuItem);

    /**
     * Used when a retained fragment gets a new view: ends the progress state and shows either the
     * list or its empty text.
     */
    public void showEmptyView(boolean isEmpty) {
        // Hides the progress indicator; getListView throws if the fragment's view has not been
        // created yet.
        setListShown(true);
        ListView listView = getListView();
        View emptyView = listView.getEmptyView();
        // Without an empty view neither visibility is changed, so the list stays as the ListView
        // left it.
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    public static interface IAbstractCampaignListFragment {
        /**
         * Receives the same item that was passed to reloadAction.
         */
        void finishAction(MenuItem menuItem);
    }
}
