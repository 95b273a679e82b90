/*
 * Fetches one campaign by id through the find-Campaign method and has the reply read as a single
 * Campaign entity.
 */
package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class GetCampaign extends WebServiceHttpClient {

    public GetCampaign(Context context) {
        super(context);
    }

    public void start(long id, WebServiceHttpClientProtocol protocol) {
        // The long id goes under the key "id"; the reply is one Campaign object, not a list,
        // because isArrayResponse is not overridden.
        addDataParam("id", id);
        super.start("find-Campaign", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return Campaign.class;
    }

}
