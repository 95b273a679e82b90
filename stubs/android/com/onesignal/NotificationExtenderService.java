// Stand-in for the OneSignal push SDK: no subscription; a push arrives as an Intent to NotificationExtenderService.
package com.onesignal;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push reaches the app as the Intent that starts this service: the String extra
 * EXTRA_ADDITIONAL_DATA holds the payload's additionalData as JSON text. Without it nothing happens.
 */
public abstract class NotificationExtenderService extends IntentService {
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult result);

    @Override
    protected void onHandleIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        if (json == null) return;
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        try {
            result.payload.additionalData = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(EXTRA_ADDITIONAL_DATA + " is not a JSON object: " + json, e);
        }
        // The return value is ignored here; in the real SDK, true keeps the notification from
        // being shown.
        onNotificationProcessing(result);
    }
}
