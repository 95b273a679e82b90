package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Requests the full campaign list with no parameters through get-Campaign-List, and has the reply
 * read as an array of Campaign entities.
 */
public class GetCampaignList extends WebServiceHttpClient {

    public GetCampaignList(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol protocol) {
        // No data parameters are added, so only the method name and protocol reach the base
        // client.
        super.start("get-Campaign-List", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return Campaign.class;
    }

    @Override
    protected boolean isArrayResponse() {
        // True tells the base client to read the reply as a list of Campaign items rather than a
        // single one.
        return true;
    }
}
