// Stand-in for the OneSignal push SDK: no subscription; a push arrives as an Intent to NotificationExtenderService.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {
    }

    /**
     * The context is ignored here; nothing is set up.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** The state has a subscription status whose user id is null: there is no subscription here. */
    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState();
    }

    public static final class Builder {
        Builder() {
        }

        /** Does nothing. */
        public void init() {
        }
    }
}
