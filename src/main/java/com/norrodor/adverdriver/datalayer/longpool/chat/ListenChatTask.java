/*
 * Polls the listen-Chat action in a loop, sending driver_campaign_id and the last known timestamp.
 * Each reply replaces the stored timestamp with the server's and hands its messages to a
 * ListenChatTaskListener on the UI thread; a listener of another OnListenerParser type gets only
 * the error and recovery callbacks.
 */
package com.norrodor.adverdriver.datalayer.longpool.chat;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.ListenChatTaskResponse;
import com.norrodor.adverdriver.datalayer.longpool.LongTaskAbstract;
import com.norrodor.adverdriver.datalayer.longpool.OnListenerParser;

public class ListenChatTask extends LongTaskAbstract {

    private static final String API_METHOD = "listen-Chat";
    protected String timestamp = "0";

    public ListenChatTask(Context context) {
        super(context);
    }

    @Override
    protected void successReceivingData(Object entityObject) {
        final ListenChatTaskResponse response = (ListenChatTaskResponse) entityObject;
        // Stored before _success calls preInitRequestParams, so the next request asks from this
        // timestamp.
        timestamp = response.timestamp;
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                if (getOnListenerParser() != null)
                    getOnListenerParser().onReceiveMessages(ListenChatTask.this, response.messages);
            }
        });
    }

    @Override
    protected String getAction() {
        return API_METHOD;
    }

    @Override
    protected void preInitRequestParams() {
        addDataParam("timestamp", timestamp);
    }

    public void startTask(long driver_campaign_id, String timestamp, OnListenerParser onListenerParser) {
        // Set before super.startTask, whose preInitRequestParams call adds it to the first
        // request.
        this.timestamp = timestamp;
        addDataParam("driver_campaign_id", driver_campaign_id);
        super.startTask(onListenerParser);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return ListenChatTaskResponse.class;
    }

    @Override
    protected ListenChatTaskListener getOnListenerParser() {
        // Null for any other listener type, so successReceivingData then drops the messages.
        return super.getOnListenerParser() instanceof ListenChatTaskListener
                ? (ListenChatTaskListener) super.getOnListenerParser()
                : null;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
