package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Lists the sessions that belong to one driver campaign through get-Sessions, and has the reply
 * read as an array of Session entities.
 */
public class GetSessions extends WebServiceHttpClient {

    public GetSessions(Context context) {
        super(context);
    }

    public void start(Long driver_campaign_id, WebServiceHttpClientProtocol protocol) {
        // The driver campaign id is sent under the key "id", unlike StartSession, which names it
        // "driver_campaign_id".
        addDataParam("id", driver_campaign_id);
        super.start("get-Sessions", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return Session.class;
    }

    @Override
    protected boolean isArrayResponse() {
        // True makes the base client read the reply as many Session items.
        return true;
    }
}
