/*
 * Shows the campaigns the driver has accepted, keeping them in the local SQLite "campaign" table
 * as well as on screen. On first creation the list is filled from the local table and then
 * refreshed from the server; that request is silent when local rows already exist. A successful
 * response replaces both the list and the whole table. The getMyCampaignList field marks a request
 * in flight. closeConnection cancels it, and reloadAction forces a visible reload that reports
 * back to a listener.
 */
package com.norrodor.adverdriver.activity.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.AbstractActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.adapter.CampaignListAdapter;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.method.advert.GetMyCampaignList;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;

import java.util.List;

/**
 * Класс-вкладка с принятыми водителем рекламными кампаниями
 * 
 */
public class MyCampaignListFragment extends AbstractCampaignListFragment {

	/**
	 * Created once in onCreate and kept while the activity is recreated, because the fragment
	 * instance is retained.
	 */
	CampaignListAdapter adapter;

	/**
	 * Non-null only while a server request is pending. Both callbacks and closeConnection reset it
	 * to null so that another load can start.
	 */
	private GetMyCampaignList getMyCampaignList;

	/**
	 * Stays true until the first onActivityCreated. Later activity recreations reuse the retained
	 * adapter and skip the initial loading.
	 */
	boolean isFirstCreated = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the adapter, the pending request and isFirstCreated across
		// configuration changes, which the branch in onActivityCreated relies on.
		setRetainInstance(true);// сохраняем флаг
		
		adapter = new CampaignListAdapter(getActivity(), R.layout.campaign_item);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText("\u0423 \u0412\u0430\u0441 \u043d\u0435\u0442 \u043f\u0440\u0438\u043d\u044f\u0442\u044b\u0445 \u0440\u0435\u043a\u043b\u0430\u043c\u043d\u044b\u0445 \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u0439");
		if (isFirstCreated) {

			setListAdapter(adapter);
			
			// загрузка из локального хранилища
			loadFromLocalStorage();

			// получение данных с удаленного сервера; если адаптер не пустой,
			// то все действия будут трактоваться как фоновые
			loadFromRemoteStorage(!adapter.isEmpty());
					
			isFirstCreated = false;			
		}else{
			// The retained adapter still holds its data, so only the empty-view state has to be
			// restored.
			showEmptyView(adapter.isEmpty());
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including the first one, so the list is re-read from the local
		// table each time the fragment becomes visible.
		loadFromLocalStorage();
	}

	/**
	 * Replaces the adapter contents with every stored campaign, ordered by _id descending and then
	 * by driver_campaign_id descending. Each openDatabase is paired with the closeDatabase below.
	 */
	public void loadFromLocalStorage() {
		// загрузка из локального хранилища
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		List<Campaign> storage = Campaign.fetchAll(Campaign.class, database,
				null, null, "_id DESC , driver_campaign_id DESC");
		adapter.replaceAll(storage);
		DatabaseManager.getInstance().closeDatabase();
	}


	/**
	 * загрузка данных с удаленного сервера
	 * @param silentMode если true, то действие является фоновым, если false, то оказывает влияние на UI
	 */
	public void loadFromRemoteStorage(final boolean silentMode) {
		
		// While a request is pending, further calls do nothing, and the silentMode passed to them
		// is ignored.
		if(getMyCampaignList==null){
			
			if(!silentMode)
				setListShown(false);// показываем progress бар			
			
			getMyCampaignList = new GetMyCampaignList(getActivity()
					.getApplicationContext());

			getMyCampaignList.start(new WebServiceHttpClientProtocol() {

				@Override
				public void successResult(WebServiceHttpClient sender,
						Object entityObject) {

					// Cleared before anything else so that a later reload is not blocked by the
					// finished request.
					getMyCampaignList = null;

					if (!silentMode) {
						
						// The listener is set only through reloadAction. It is told that the menu
						// action has finished.
						if(mIAbstractCampaignListFragment!=null)
							mIAbstractCampaignListFragment.finishAction(mActiveMenuItem);
						
						setListShown(true);// скрываем progress бар
					}

					// The response is expected to be a Campaign array. It replaces the shown list
					// first and then the stored table.
					Campaign[] campaigns = (Campaign[]) entityObject;
					adapter.replaceAll(campaigns);

					SQLiteDatabase database = DatabaseManager.getInstance()
							.openDatabase();

					// The table is emptied before the insert, so the stored rows match the last
					// server response exactly, with no stale entries left over.
					Campaign.TRUNCATE(database, "campaign");

					Campaign.insertAll(Campaign.class, database, campaigns);

					DatabaseManager.getInstance().closeDatabase();
				}

				@Override
				public void errorResult(WebServiceHttpClient sender,
						int errorCode, String message) {

					getMyCampaignList = null;

					// In silent mode a failure is ignored, and the previously loaded data stays on
					// screen.
					if (!silentMode) {
						AbstractActivity().toast(message);
						setListShown(true);// скрываем progress бар
						
						if(mIAbstractCampaignListFragment!=null)
							mIAbstractCampaignListFragment.finishAction(mActiveMenuItem);
					}

				}
			});			
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// запуск activity с деталями активной кампании
		Intent intent = new Intent(AbstractActivity().getContext(),
				DetailCampaignActivity.class);

		// передача выбранной кампании
		intent.putExtra("campaign", adapter.getItem(position));

		// The campaign at the clicked position is passed as the "campaign" extra, and no result is
		// expected back.
		startActivity(intent);
	}

	/**
	 * Assumes the host activity is an AbstractActivity; with any other host the cast fails.
	 */
	public AbstractActivity AbstractActivity() {
		return (AbstractActivity) getActivity();
	}

	@Override
	public void reloadAction(IAbstractCampaignListFragment listener, MenuItem menuItem) {
		mIAbstractCampaignListFragment = listener;
		mActiveMenuItem = menuItem;
		
		// Any pending request is cancelled first. Otherwise the in-flight check would skip this
		// load and the menu action would never finish.
		closeConnection();
		
		loadFromRemoteStorage(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending request so that its callbacks do not touch this fragment after it is
		// destroyed.
		closeConnection();
	}

	public void closeConnection() {

		if (getMyCampaignList != null) {
			getMyCampaignList.close();
			getMyCampaignList = null;
		}

	}
}
