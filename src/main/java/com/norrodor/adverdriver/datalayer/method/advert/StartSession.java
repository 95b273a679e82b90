package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Opens a new session for a driver campaign through the Start-Session method, and has the reply
 * read as one Session entity.
 */
public class StartSession extends WebServiceHttpClient {

    public StartSession(Context context) {
        super(context);
    }

    public void start(long driver_campaign_id, WebServiceHttpClientProtocol protocol) {
        // Here the key is "driver_campaign_id", whereas GetSessions sends the same kind of id as
        // "id".
        addDataParam("driver_campaign_id", driver_campaign_id);
        super.start("Start-Session", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        // The reply is a single Session, since isArrayResponse is not overridden.
        return Session.class;
    }
}
