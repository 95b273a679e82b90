/*
 * Requests the get-News action with no parameters, naming News as the response class and returning
 * true from isArrayResponse so the base client treats the reply as an array.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.News;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class GetNews extends WebServiceHttpClient {

    public GetNews(Context context) {
        super(context);
    }

    public void start(WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        super.start("get-News", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return News.class;
    }

    @Override
    protected boolean isArrayResponse() {
        return true;
    }
}
