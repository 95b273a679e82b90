/*
 * Holds two unrelated helpers. One asks ActivityManager whether a given service class is currently
 * running. The other reads the OneSignal subscription id and sends it to the server as the
 * profile's push_token. The upload result is only logged and is never reported back to the caller.
 */
package com.norrodor.adverdriver.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.UserInfoChangeable;
import com.norrodor.adverdriver.datalayer.method.ChangeProfile;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.onesignal.OneSignal;

import java.util.List;

public class ServiceTools {

    @SuppressWarnings("unchecked")
    public static boolean isServiceRunning(Class serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                // Only the first entry with a matching class name decides; a pid of 0 means the
                // service has no process, so it counts as not running.
                return service.pid != 0;
            }
        }
        return false;
    }

    public static void updatePushToken(final android.content.Context context, AuthInfo authInfo) {
        final UserInfoChangeable changeable = new UserInfoChangeable();
        // The id can be null before OneSignal has registered the device; it is sent as is in that
        // case.
        String registerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        Log.d("ONESIGNAL", "Push token " + (registerId != null ? "received" : "missing"));
        changeable.push_token = registerId;
        ChangeProfile profile = new ChangeProfile(context);
        // authInfo must be non-null, because its id and auth_token are read here to authorise the
        // profile change.
        profile.startExtended(authInfo.id, authInfo.auth_token, "driver", changeable, new WebServiceHttpClientProtocol() {
            @Override
            public void successResult(WebServiceHttpClient sender, Object entityObject) {
                Log.d("ONESIGNAL", "Push token updated successfully");
            }

            @Override
            public void errorResult(WebServiceHttpClient sender, int code, String errorMessage) {
                Log.d("ONESIGNAL", "Register Id no save on server. Error: " + code + " . Message: " + errorMessage);
            }
        });
    }
}
