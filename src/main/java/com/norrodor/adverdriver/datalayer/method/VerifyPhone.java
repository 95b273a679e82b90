/*
 * Sends the entered code and the verify_id to the action named by getMethod and names ActUserData
 * as the response class.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;
import android.util.Log;

import com.norrodor.adverdriver.datalayer.entity.ActUserData;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class VerifyPhone extends WebServiceHttpClient {

    public VerifyPhone(Context context) {
        super(context);
    }

    public void start(String verify_code, int sms_verify_id, WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        addDataParam("code", verify_code);
        addDataParam("verify_id", sms_verify_id);
        Log.e("VERIFY_PHONE_DEBUG", "verify_id=" + sms_verify_id);
        // The action comes from getMethod rather than a literal, so a subclass changes only the
        // action name.
        super.start(getMethod(), webServiceHttpClientProtocol);
    }

    /**
     * Overridden by VerifyChangePhone to reuse start and its parameters for another action.
     */
    protected String getMethod() {
        return "verify-Phone";
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return ActUserData.class;
    }
}
