/*
 * Cancels an entry by its long id, with a reason string, through the cancel-Campaign method, and
 * names no class for reading the reply.
 */
package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

public class CancelCampaign extends WebServiceHttpClient {

    public CancelCampaign(Context context) {
        super(context);
    }

    public void start(long id, String cancel_reason, WebServiceHttpClientProtocol protocol) {
        addDataParam("id", id);
        // The reason is added as given; nothing here checks it for null or empty text.
        addDataParam("cancel_reason", cancel_reason);
        super.start("cancel-Campaign", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        // Returning null means no entity class is named for this call's response.
        return null;
    }
}
