/*
 * Ends a session by sending its id to the finish-Session method, and names no class for reading
 * the reply.
 */
package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class FinishSession extends WebServiceHttpClient {

    public FinishSession(Context context) {
        super(context);
    }

    public void start(long id, WebServiceHttpClientProtocol protocol) {
        // The id must be added before super.start, which starts the call with the method name and
        // protocol.
        addDataParam("id", id);
        super.start("finish-Session", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        // Null here means no response entity type is named for finish-Session.
        return null;
    }
}
