/*
 * Requests the city action with no parameters, naming City as the response class and returning
 * true from isArrayResponse so the base client treats the reply as an array.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.City;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class GetCity extends WebServiceHttpClient {

    public GetCity(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        super.start("city", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return City.class;
    }

    @Override
    protected boolean isArrayResponse() {
        return true;
    }
}
