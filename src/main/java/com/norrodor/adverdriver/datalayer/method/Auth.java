/*
 * Sends the auth action with the phone number as its only added parameter and names SmsVerify as
 * the response class.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.SmsVerify;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class Auth extends WebServiceHttpClient {

    public Auth(Context context) {
        super(context);
    }

    @Override
    public void start(String phone, WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        // The parameter is added before super.start so it goes with this request.
        addDataParam("phone", phone);
        super.start("auth", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return SmsVerify.class;
    }
}
