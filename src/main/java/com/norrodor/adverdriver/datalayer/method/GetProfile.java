/*
 * Requests the get-Profile action with no parameters of its own and names AuthInfo as the response
 * class; isArrayResponse is not overridden here.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class GetProfile extends WebServiceHttpClient {

    public GetProfile(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        super.start("get-Profile", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return AuthInfo.class;
    }
}
