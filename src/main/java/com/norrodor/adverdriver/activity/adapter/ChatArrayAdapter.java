/*
 * Renders chat messages in two row layouts: one for messages whose sender_id equals the logged-in
 * user's id, and one for everyone else. getItemViewType picks the type and records it in the
 * message's isMyMessage flag. getView inflates through the two-argument getView when there is no
 * recycled row, then fills the text, date, sending status, an optional attachment thumbnail and
 * the avatar. For other senders the avatar comes from getActualSenderPhoto, which uses
 * getLastMessage.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.Message;
import com.norrodor.adverdriver.helper.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ChatArrayAdapter extends MyArrayAdapter<Message> {
    final ImageDownloader imageDownloader = new ImageDownloader();

    LayoutInflater layoutInflater;
    AuthInfo user;

    private static final int SENDER_VIEW_TYPE   = 0;
    private static final int RECEIVER_VIEW_TYPE = 1;

    public ChatArrayAdapter(Context context, List<Message> chatMessages) {
        super(context, -1, chatMessages);
        // The current user's auth info is read once at construction and reused for every row's
        // ownership check and own-avatar URL.
        user = User.get(context);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two type constants so the list keeps separate recycling pools for sender
        // rows and receiver rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Message chatMessageObj = getItem(position);
        // Besides returning the type, this writes isMyMessage onto the message; getView sets the
        // same flag again before reading it.
        chatMessageObj.isMyMessage = (user.id == chatMessageObj.sender_id);
        return (chatMessageObj.isMyMessage ? SENDER_VIEW_TYPE : RECEIVER_VIEW_TYPE);
    }

    public View getView(ViewGroup parent, int itemType) {
        View view;
        if (itemType == SENDER_VIEW_TYPE) {
            view = layoutInflater.inflate(R.layout.activity_chat_singlemessage_sender, parent, false);
        } else if (itemType == RECEIVER_VIEW_TYPE){
            view = layoutInflater.inflate(R.layout.activity_chat_singlemessage_receiver, parent,false);
        } else {
            // getItemViewType only ever returns the two constants, so any other value fails
            // immediately.
            throw new RuntimeException("itemType: " + itemType + " incorrect");
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message chatMessageObj = getItem(position);
        chatMessageObj.isMyMessage = (user.id == chatMessageObj.sender_id);
        int itemType = getItemViewType(position);
        boolean isInflation = convertView == null;
        // A recycled row already has the layout for this itemType, because the list reuses views
        // per view type.
        if (isInflation) {
            convertView = getView(parent, itemType);
        }
        ImageView userPhoto = (ImageView) convertView.findViewById(R.id.userPhoto);
        TextView createDate = (TextView) convertView.findViewById(R.id.createDate);
        TextView chatText = (TextView) convertView.findViewById(R.id.message);
        String messageVal = chatMessageObj.getMessage();
        if (!TextUtils.isEmpty(messageVal)) {
            chatText.setText(chatMessageObj.getMessage());
            chatText.setVisibility(View.VISIBLE);
        } else {
            chatText.setVisibility(View.GONE);
        }
        createDate.setText(chatMessageObj.getCreateDateFormatted());

        if (isInflation) {
            createDate.setTypeface(AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);
            chatText.setTypeface(AdverDriverApplication.Fonts.Exo2_0.REGULAR);
        }
        // Both indicators are hidden first because a recycled row may still show its previous
        // message's state; statuses other than sending or error leave both hidden.
        convertView.findViewById(R.id.progressSending).setVisibility(View.GONE);
        convertView.findViewById(R.id.errorSending).setVisibility(View.GONE);
        if (chatMessageObj.status.equals("sending")) {
            convertView.findViewById(R.id.progressSending).setVisibility(View.VISIBLE);
        } else if (chatMessageObj.status.equals("error")) {
            convertView.findViewById(R.id.errorSending).setVisibility(View.VISIBLE);
        }
        String currentUrl = "";
        final ImageView onceImage = (ImageView)convertView.findViewById(R.id.onceImage);
        if (chatMessageObj.attached != null && chatMessageObj.attached.length > 0) {
            // Points at the small version of the first attachment, e.g. ".../images/a.jpg" becomes
            // ".../images/mini/a.jpg"; String.replace rewrites every occurrence of "/images" in
            // the URL.
            String attachedImageUrl = chatMessageObj.attached[0].replace("/images", "/images/mini");
            if (onceImage.getTag() != null) {
                currentUrl = onceImage.getTag().toString();
            }
            // The URL kept in the view's tag lets a row already showing this thumbnail skip a new
            // download and listener; a different or absent tag starts a download and rebinds the
            // click handler.
            if (!currentUrl.equals(attachedImageUrl)) {
                onceImage.setVisibility(View.VISIBLE);
                onceImage.setTag(attachedImageUrl);
                imageDownloader.download(attachedImageUrl, onceImage);
                onceImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toast shows the full-size attachment URL, not the mini one.
                        Toast.makeText(getContext(), chatMessageObj.attached[0], Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                onceImage.setVisibility(View.VISIBLE);
            }
        } else {
            onceImage.setVisibility(View.GONE);
        }

        String photoUrl;
        if (!chatMessageObj.isMyMessage) {
            photoUrl = getActualSenderPhoto(chatMessageObj);
        } else {
            photoUrl = user.photo.mini;
        }

        // URLs containing "nophoto" are treated as having no picture and get the bundled
        // placeholder instead of a download.
        if (!photoUrl.contains("nophoto")) {
            imageDownloader.download(photoUrl, userPhoto);
        } else {
            userPhoto.setImageResource(R.drawable.nophoto);
        }

        return convertView;
    }

    /**
     * Returns the mini photo from the newest listed message by the same sender, so older messages
     * display that sender's latest avatar; falls back to the message's own photo when nothing is
     * found.
     */
    public String getActualSenderPhoto(Message message) {
        Message lastMessage = getLastMessage(message.sender_id);
        if (lastMessage != null) {
            return lastMessage.sender_photo.mini;
        }
        return message.sender_photo.mini;
    }

    public Message getLastMessage(int senderId) {
        // Scans a copy of the items from the end backwards, so the first match is the latest
        // message from senderId; returns null if none match.
        ArrayList<Message> items = new ArrayList<Message>(getItems());
        int count = items.size();
        for (int i = count-1; i >= 0; i--) {
            Message message = items.get(i);
            if (items.get(i).sender_id == senderId) {
                return message;
            }
        }
        return null;
    }
}
