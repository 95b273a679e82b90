package com.norrodor.adverdriver.datalayer.method.chat;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.MessageId;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import org.json.JSONArray;

/**
 * Posts a chat message for a driver campaign through send-Message, with optional attachment ids,
 * and has the reply read as a MessageId entity.
 */
public class SendMessage extends WebServiceHttpClient {

    public SendMessage(Context context) {
        super(context);
    }

    public void start(long driver_campaign_id, String message, WebServiceHttpClientProtocol protocol) {
        // The short overload passes null attachments, so the "attached" key is left out.
        start(driver_campaign_id, message, null, protocol);
    }

    public void start(long driver_campaign_id, String message, int[] attached, WebServiceHttpClientProtocol protocol) {
        addDataParam("driver_campaign_id", driver_campaign_id);
        addDataParam("message", message);
        // The attachment list is sent only when non-null and non-empty; otherwise the request has
        // just driver_campaign_id and message.
        if (attached != null && attached.length > 0) {
            JSONArray jsonArray = new JSONArray();
            // The ids are copied in array order, so {4, 7} becomes the JSON array [4, 7].
            for (int id : attached) {
                jsonArray.put(id);
            }
            addDataParam("attached", jsonArray);
        }
        super.start("send-Message", protocol);
    }


    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return MessageId.class;
    }
}
