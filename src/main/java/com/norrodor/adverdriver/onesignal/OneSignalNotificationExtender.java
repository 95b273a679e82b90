/*
 * Handles OneSignal push payloads. onNotificationProcessing reads the payload's additionalData and
 * branches on its "type" field to chat, news or notification handling. Each branch decodes the
 * entity with Gson, stores it in the local database through DatabaseManager and then posts its own
 * system notification. Every branch opens the shared database, saves, and closes it before
 * building the notification, so open and close calls stay paired. The helper methods build the
 * common notification style, fetch the sender's avatar over HTTP and create the PendingIntents
 * that open the matching screen.
 */
package com.norrodor.adverdriver.onesignal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.ChatBubbleActivity;
import com.norrodor.adverdriver.activity.NewsDetailActivity;
import com.norrodor.adverdriver.activity.NotificationActivity;
import com.norrodor.adverdriver.activity.modal.RequestPhotoActivity;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.ChatCounter;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Message;
import com.norrodor.adverdriver.datalayer.entity.News;
import com.norrodor.adverdriver.datalayer.entity.Notification;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.google.gson.Gson;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalNotificationExtender extends NotificationExtenderService {
    /**
     * Local broadcast action sent when a chat command changes a campaign's status; the "id" extra
     * carries the driver campaign id.
     */
    public static final String ACTION_BROADCAST = "com.norrodor.adverdriver.gcm.CampaignDidChange";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult osNotificationReceivedResult) {
        try {
            Log.d("NOTIFICATION_RECEIVED", "os = "+ osNotificationReceivedResult);
            JSONObject data = osNotificationReceivedResult.payload.additionalData;
            Log.d("NOTIFICATION_RECEIVED", "json = "+ data);

            // A missing "type" key throws JSONException, which jumps to the catch below, so
            // nothing is stored or shown.
            String type = data.getString("type");
            // Payloads are dropped entirely unless User.isExists reports a user for this context.
            if (User.isExists(this))
                switch (type) {
                    case "chat":
                        String jsonMessage = data.getString("message");
                        Message message = new Gson().fromJson(jsonMessage, Message.class);
                        JSONObject customData = null;

                        // customData is optional: if it is absent or cannot be parsed it stays
                        // null and is passed as null to updateCampaignStatusByChangeStatusCommand.
                        try {
                            customData = new JSONObject(data.getString("customData"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A message for the campaign currently shown in ChatBubbleActivity is
                        // still saved and its commands still run, but no system notification is
                        // posted for it.
                        boolean isOpen = false;
                        if (ChatBubbleActivity.visibleDriverCampaignId.longValue() == message.driver_campaign_id){
                            isOpen = true;
                        }

                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        //save to DB
                        message.setDatabase(db);
                        // is_push = 1 marks the stored row as having arrived by push.
                        message.is_push = 1;
                        message.save();

                        // The broadcast is sent only when the command actually changed the
                        // campaign status, so listeners refresh that one campaign.
                        if (message.updateCampaignStatusByChangeStatusCommand(this, customData)) {
                            Intent intentBroadcast = new Intent(ACTION_BROADCAST);
                            intentBroadcast.putExtra("id", message.driver_campaign_id);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                        }

                        // A photo request sets the campaign's wait-photo flag to 1 and opens
                        // RequestPhotoActivity directly, ending the branch without a notification.
                        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
                        // service rather than an activity. A validate_photo command resets the
                        // flag to 0 and continues on the normal path.
                        if (message.isCommand("request_photo")) {
                            Campaign.SetWaitPhoto(message.driver_campaign_id, (byte) 1);
                            Intent intent = new Intent(this, RequestPhotoActivity.class);
                            intent.putExtra("driver_campaign_id", message.driver_campaign_id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            DatabaseManager.getInstance().closeDatabase();
                            break;
                        } else if (message.isCommand("validate_photo")) {
                            Campaign.SetWaitPhoto(message.driver_campaign_id, (byte) 0);
                        }

                        if (isOpen) {
                            DatabaseManager.getInstance().closeDatabase();
                            break;// новое сообщение в открытом окне
                        }

                        // The unread count is read while the database is still open, and the
                        // database is closed before the avatar download.
                        int countNum = ChatCounter.pushUnreadCount(db, message.driver_campaign_id);
                        DatabaseManager.getInstance().closeDatabase();

                        NotificationCompat.Builder mBuilder;
                        String cmpName = data.getString("campaign_name");
                        mBuilder = getDefaultNotification(cmpName, message.getMessage(), message.getMessage());
                        // getBitmapFromURL returns null on failure, which leaves the notification
                        // without a large icon; setNumber shows the unread count.
                        mBuilder.setLargeIcon(getBitmapFromURL(message.sender_photo.mini))
                                .setContentIntent(getPendingContentIntent(message))
                                .setNumber(countNum);

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // The campaign id, cast to int, is the notification id. A second message
                        // for campaign 42 therefore replaces notification 42 instead of adding
                        // another.
                        mNotificationManager.notify((int) message.driver_campaign_id, mBuilder.build());
                        break;
                    case "news":
                        String jsonNews = data.getString("news");
                        News news = new Gson().fromJson(jsonNews, News.class);

                        SQLiteDatabase dbNews = DatabaseManager.getInstance().openDatabase();
                        news.setDatabase(dbNews);
                        news.save();
                        // Clearing the database reference after saving keeps the entity from
                        // holding the shared database once it is closed.
                        news.setDatabase(null);
                        DatabaseManager.getInstance().closeDatabase();

                        // An inserted news item always notifies, while an update notifies only if
                        // is_publish is positive, so unpublished edits are stored silently.
                        if (data.getString("signal").equals("insert") || news.is_publish > 0) {
                            NotificationCompat.Builder mBuilderNews = getDefaultNotification(news.header, news.short_description, news.short_description);
                            mBuilderNews.setContentIntent(createContentIntent(NewsDetailActivity.class, news.id, "news", news));

                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify((int) news.id, mBuilderNews.build());
                        }
                        break;
                    case "notification":
                        String jsonNot = data.getString("notification");
                        Notification notification = new Gson().fromJson(jsonNot, Notification.class);

                        SQLiteDatabase dbNotification = DatabaseManager.getInstance().openDatabase();
                        notification.setDatabase(dbNotification);
                        notification.save();
                        notification.setDatabase(null);
                        DatabaseManager.getInstance().closeDatabase();

                        NotificationCompat.Builder mBuilderNotification = getDefaultNotification(notification.header, notification.message, notification.message);
                        mBuilderNotification.setContentIntent(createContentIntent(NotificationActivity.class, notification.id, "notification", notification));

                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.notify((int) notification.id, mBuilderNotification.build());
                        break;
                }

        } catch (JSONException e) {
            Log.d("NOTIFICATION_RECEIVED", "json error " + e.getLocalizedMessage());
        }
        // true is returned on every path, including JSON errors, which tells OneSignal not to
        // display its own notification for this payload.
        return true;
    }

    /**
     * Shared style for all three kinds: auto-cancel on tap, a light that blinks 1000 ms on and
     * 3000 ms off, and a vibration pattern of 100 ms wait, 200 ms vibrate and 300 ms wait. It also
     * uses the default notification sound. Callers add the content intent, and the chat path also
     * adds an icon and a count.
     */
    public NotificationCompat.Builder getDefaultNotification(String title, String contentText, String tickerText) {
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setLights(0xff3f6c8e, 1000, 3000)
                .setVibrate(new long[]{100, 200, 300})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Downloads and decodes the image synchronously on the calling thread. It returns null if the
     * URL is malformed (MalformedURLException is an IOException), if the connection fails, or if
     * BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Opens the chat for the message's campaign. Using the campaign id as the request code with
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per campaign and refreshes its extras on each
     * new message.
     */
    public PendingIntent getPendingContentIntent(Message message) {
        Intent resultIntent = new Intent(this, ChatBubbleActivity.class);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("driver_campaign_id", message.driver_campaign_id);
        return PendingIntent.getActivity(this, (int) message.driver_campaign_id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Used by the news and notification branches: the whole entity goes into the Intent under the
     * key ext, and its id, cast to int, becomes the request code, so repeated pushes for the same
     * id reuse and update one PendingIntent.
     */
    public PendingIntent createContentIntent(Class<?> activityClass, long id, String ext, EntityObject entity) {
        return PendingIntent.getActivity(this, (int) id,
                new Intent(this, activityClass).putExtra(ext, entity),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
