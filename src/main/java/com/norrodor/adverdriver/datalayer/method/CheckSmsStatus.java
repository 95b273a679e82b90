/*
 * Queries the check-Sms-Status action with one verify_id parameter and names SmsInfo as the
 * response class; the parameter is added before super.start so it goes with that request.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.SmsInfo;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class CheckSmsStatus extends WebServiceHttpClient {

    public CheckSmsStatus(Context context) {
        super(context);
    }

    public void start(int verify_id, WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        addDataParam("verify_id", verify_id);
        super.start("check-Sms-Status", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return SmsInfo.class;
    }
}
