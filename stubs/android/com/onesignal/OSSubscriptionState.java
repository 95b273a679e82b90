// Stand-in for the OneSignal push SDK: no subscription; a push arrives as an Intent to NotificationExtenderService.
package com.onesignal;

public final class OSSubscriptionState {
    OSSubscriptionState() {
    }

    /** Null: there is no subscription, so no user id. */
    public String getUserId() {
        return null;
    }
}
