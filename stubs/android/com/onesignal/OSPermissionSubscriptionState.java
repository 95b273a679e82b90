// Stand-in for the OneSignal push SDK: no subscription; a push arrives as an Intent to NotificationExtenderService.
package com.onesignal;

public final class OSPermissionSubscriptionState {
    private final OSSubscriptionState subscriptionStatus = new OSSubscriptionState();

    OSPermissionSubscriptionState() {
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
