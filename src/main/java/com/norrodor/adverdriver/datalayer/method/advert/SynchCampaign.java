package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import org.json.JSONObject;

/**
 * Syncs campaigns by sending a caller-built JSON object of campaign timestamps to synch-campaign,
 * and has the reply read as a Campaign entity.
 */
public class SynchCampaign extends WebServiceHttpClient {

    public SynchCampaign(Context context) {
        super(context);
    }

    public void start(JSONObject timestamps, WebServiceHttpClientProtocol protocol) {
        // The whole JSONObject is passed as one parameter, campaign_timestamp; its inner layout is
        // set entirely by the caller.
        addDataParam("campaign_timestamp", timestamps);
        super.start("synch-campaign", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return Campaign.class;
    }
}
