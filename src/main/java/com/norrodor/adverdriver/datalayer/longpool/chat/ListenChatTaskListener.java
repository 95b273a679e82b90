/*
 * Chat listener that adds onReceiveMessages, called on the UI thread with each listen-Chat reply's
 * messages.
 */
package com.norrodor.adverdriver.datalayer.longpool.chat;

import com.norrodor.adverdriver.datalayer.entity.Message;
import com.norrodor.adverdriver.datalayer.longpool.OnListenerParser;

import java.util.ArrayList;

public interface ListenChatTaskListener extends OnListenerParser {

    void onReceiveMessages(ListenChatTask listenChatTask, ArrayList<Message> messages);
}
