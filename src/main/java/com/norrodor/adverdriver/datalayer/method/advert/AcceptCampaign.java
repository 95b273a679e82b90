/*
 * Accepts a campaign by sending its campaign_id to the accept-Campaign method, and has the reply
 * read as a DriverCampaignId entity.
 */
package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.DriverCampaignId;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class AcceptCampaign extends WebServiceHttpClient {

    public AcceptCampaign(Context context) {
        super(context);
    }

    public void start(int campaign_id, WebServiceHttpClientProtocol protocol) {
        // The id is stored as a data parameter before super.start is given the method name and
        // callback protocol, so it is already in place when the request begins.
        addDataParam("campaign_id", campaign_id);
        super.start("accept-Campaign", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return DriverCampaignId.class;
    }
}
