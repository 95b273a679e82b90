/*
 * Requests the get-Notifications action with no parameters, naming Notification as the response
 * class and returning true from isArrayResponse so the base client treats the reply as an array.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Notification;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class GetNotifications extends WebServiceHttpClient {

    public GetNotifications(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        super.start("get-Notifications", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return Notification.class;
    }

    @Override
    protected boolean isArrayResponse() {
        return true;
    }
}
