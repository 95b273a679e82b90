/*
 * Shows campaigns the driver can still join, fetched only from the server with no local copy. On
 * first creation the adapter is bound and a visible request fetches the list. The getCampaignList
 * field marks a pending request, which closeUpdating cancels. Tapping an item opens the detail
 * screen for a result. A campaign returned from that screen is removed from the list without
 * asking the server again. reloadAction restarts the fetch and reports completion to a listener.
 */
package com.norrodor.adverdriver.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.AbstractActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.adapter.CampaignListAdapter;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.method.advert.GetCampaignList;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Класс-вкладка "рекламные кампании", доступные для участия водителю.
 * 
 */
public class WaitCampaignListFragment extends AbstractCampaignListFragment {

	/**
	 * Identifies the detail screen's result in onActivityResult.
	 */
	private final static int REQUEST_AFTER_ACCEPT_CAMPAIGN = 201;
	
	/**
	 * Non-null only while a server request is pending. The callbacks and closeUpdating clear it.
	 */
	GetCampaignList getCampaignList;
	
	CampaignListAdapter adapter = null;

	boolean isFirstActivityCreated = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		// The host activity is already attached in onCreate, so its context can build the adapter.
		adapter = new CampaignListAdapter(AbstractActivity().getContext(),
				R.layout.campaign_item);
		
		isFirstActivityCreated = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText("\u041d\u0430 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u043d\u0435\u0442 \u0440\u0435\u043a\u043b\u0430\u043c\u043d\u044b\u0445 \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u0439 \u0432 \u043a\u043e\u0442\u043e\u0440\u044b\u0445 \u043c\u043e\u0436\u043d\u043e \u0443\u0447\u0430\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c");
		
		// With no local cache, the first load is always visible, so the progress bar covers the
		// empty list.
		if (isFirstActivityCreated) {

			setListAdapter(adapter);
			
			//получение данных с удаленного сервера
			loadFromRemoteStorage(false);
			
			isFirstActivityCreated = false;
		} else {
			// After a recreation the retained adapter keeps its rows; only the empty view is
			// updated.
			showEmptyView(adapter.isEmpty());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * загрузка данных с удаленного сервера
	 */
	public void loadFromRemoteStorage(final boolean silentMode) {

		// A call made while a request is pending does nothing.
		if(getCampaignList==null){
			
			if (!silentMode)
				setListShown(false);// показываем progress бар
			
			getCampaignList = new GetCampaignList(getActivity()
					.getApplicationContext());

			getCampaignList.start(new WebServiceHttpClientProtocol() {

				@Override
				public void successResult(WebServiceHttpClient sender,
						Object entityObject) {
	                                      
	                // Cleared first so that a later reload can start a new request.
	                getCampaignList = null;
					
					if (!silentMode){
						setListShown(true);// скрываем progress бар
							

						if(mIAbstractCampaignListFragment!=null)
							mIAbstractCampaignListFragment.finishAction(mActiveMenuItem);	
					}

					// The response is expected to be a Campaign array, and it replaces the whole
					// list.
					Campaign[] campaigns = (Campaign[]) entityObject;
					adapter.replaceAll(campaigns);

				}

				@Override
				public void errorResult(WebServiceHttpClient sender,
						int errorCode, String message) {
	                                      
	                getCampaignList = null;
					
					if (!silentMode) {
						// In silent mode errors are not shown, and the current list stays.
						AbstractActivity().toast(message);
						setListShown(true);// скрываем progress бар
						
						if(mIAbstractCampaignListFragment!=null)
							mIAbstractCampaignListFragment.finishAction(mActiveMenuItem);	
					}

				}
			});
			
		}		
		
	}

	public AbstractActivity AbstractActivity() {
		return (AbstractActivity) getActivity();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// запуск activity с деталями активной кампании
		Intent intent = new Intent(AbstractActivity().getContext(),
				DetailCampaignActivity.class);

		// передача выбранной кампании
		intent.putExtra("campaign", adapter.getItem(position));

		// Started for a result so that a campaign accepted on the detail screen can be dropped
		// from this list.
		startActivityForResult(intent, REQUEST_AFTER_ACCEPT_CAMPAIGN);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// data is null when the detail screen closes without a result intent; nothing is removed
		// then.
		if (requestCode == REQUEST_AFTER_ACCEPT_CAMPAIGN && data != null) {
			
			 Campaign campaign = data.getParcelableExtra("campaign");
			 
			 //удаляем из списка кампании условно принятую
			 if(campaign!=null)
				 adapter.remove(campaign);
			 
		}
	}
	
	/**
	 * Cancels and forgets a pending request so that its callbacks no longer run.
	 */
	public void closeUpdating(){
	    if(getCampaignList!=null){
				getCampaignList.close();
				getCampaignList = null;
			}
	}

	@Override
	public void reloadAction(IAbstractCampaignListFragment listener, MenuItem menuItem) {
		mIAbstractCampaignListFragment = listener;
		mActiveMenuItem = menuItem;
		
		// Without cancelling first, the in-flight check would skip the new load.
		closeUpdating();
		
		loadFromRemoteStorage(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a pending request from calling back into a destroyed fragment.
		closeUpdating();
	}
}
