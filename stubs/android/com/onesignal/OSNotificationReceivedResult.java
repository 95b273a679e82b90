// Stand-in for the OneSignal push SDK: no subscription; a push arrives as an Intent to NotificationExtenderService.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
