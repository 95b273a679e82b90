package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

/**
 * Fetches the recorded route points of one session through get-Route-Points, and has the reply
 * read as an array of RoutePoint entities.
 */
public class GetRoute extends WebServiceHttpClient {

    public GetRoute(Context context) {
        super(context);
    }

    /**
     * The session id is a boxed Long, so a null can be passed through to addDataParam.
     */
    public void start(Long session_id, WebServiceHttpClientProtocol protocol) {
        // The session id is sent under the plain key "id", not "session_id".
        addDataParam("id", session_id);
        super.start("get-Route-Points", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return RoutePoint.class;
    }

    @Override
    protected boolean isArrayResponse() {
        // Each element of the reply array becomes one RoutePoint.
        return true;
    }
}
