package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Requests the caller's own campaigns through get-My-Campaign-List with no parameters, and has the
 * reply read as an array of Campaign entities.
 */
public class GetMyCampaignList extends WebServiceHttpClient {

    public GetMyCampaignList(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol protocol) {
        // Unlike GetCampaignList, only the method name differs; there are still no parameters.
        super.start("get-My-Campaign-List", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return Campaign.class;
    }

    @Override
    protected boolean isArrayResponse() {
        // The reply is read as a list, each element becoming a Campaign.
        return true;
    }
}
