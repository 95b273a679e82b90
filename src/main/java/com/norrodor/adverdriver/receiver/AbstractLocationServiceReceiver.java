/*
 * Turns local broadcasts from LocationService into typed callbacks. onReceive reads the "status"
 * int extra, unpacks only the extras that belong to that status and calls the matching abstract
 * method, so subclasses implement just the callbacks. register listens on LocalBroadcastManager
 * for an action equal to this class's fully qualified name, and unregister stops delivery.
 */
package com.norrodor.adverdriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.entity.UpdateLatLngResponse;
import com.norrodor.adverdriver.service.LocationService;

import java.util.ArrayList;

public abstract class AbstractLocationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the extra is absent, and it is passed on unchanged to the
        // callbacks.
        int locationStatus = -1;
        int status = intent.getIntExtra("status", -1);


        // A status that matches none of the LocationService constants falls through the switch
        // with no callback.
        switch (status) {
            case LocationService.STATUS_SEND_CURRENT_STATE:
                Session session = intent.getParcelableExtra("session");
                Campaign campaign = intent.getParcelableExtra("campaign");

                locationStatus = intent.getIntExtra("locationStatus", -1);
                ArrayList<RoutePoint> routePoints = intent.getParcelableArrayListExtra("routePoints");
                ArrayList<Location> locationPoints = intent.getParcelableArrayListExtra("locationPoints");
                onReceiveCurrentState(session, campaign, locationPoints, routePoints, locationStatus);
                break;
            case LocationService.STATUS_UPDATE_LOCATION:
                Location location = intent.getParcelableExtra("location");
                // getBoolean yields false when the "ignoreRouting" key is missing.
                boolean ignoreRouting = intent.getExtras().getBoolean("ignoreRouting");
                onReceiveLocation(location, ignoreRouting);
                break;
            case LocationService.STATUS_CHANGE_LOCATION_STATUS:
                locationStatus = intent.getIntExtra("locationStatus", -1);
                onReceiveLocationStatus(locationStatus);
                break;
            case LocationService.STATUS_UPDATE_SESSION:
                // Reuses the session and campaign variables declared in the first case, since all
                // cases share one switch scope.
                session = intent.getParcelableExtra("session");
                campaign = intent.getParcelableExtra("campaign");
                UpdateLatLngResponse response = intent.getParcelableExtra("response");

                onReceiveUpdateSession(session, campaign, response);
                break;
            case LocationService.STATUS_UPLOADED_ROUTE:
                ArrayList<RoutePoint> route = intent.getParcelableArrayListExtra("route");
                onReceiveAppendRoutePoints(route);
                break;
            case LocationService.STATUS_ERROR_CONNECTION:
                String message = intent.getStringExtra("message");
                // Missing "code" or "cause" extras read as 0.
                int errorCode = intent.getExtras().getInt("code");
                int cause = intent.getExtras().getInt("cause");
                onReceiveError(errorCode, message, cause);
                break;
        }
    }

    public void register(Context context) {
        // The action string is this class's name, not a LocationService constant, so a sender
        // reaches this receiver only by broadcasting locally with exactly this name.
        IntentFilter mStatusIntentFilter = new IntentFilter(AbstractLocationServiceReceiver.class.getName());
        LocalBroadcastManager.getInstance(context).registerReceiver(this, mStatusIntentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
    /*
        location Updated
     */

    protected abstract void onReceiveCurrentState(Session session, Campaign campaign, ArrayList<Location> locationPoints, ArrayList<RoutePoint> routePoints, int locationStatus);

    protected abstract void onReceiveLocation(Location location, boolean ignoreRouting);

    protected abstract void onReceiveLocationStatus(int locationStatus);

    protected abstract void onReceiveUpdateSession(Session session, Campaign campaign, UpdateLatLngResponse response);

    protected abstract void onReceiveAppendRoutePoints(ArrayList<RoutePoint> route);

    /*
        error
     */
    protected abstract void onReceiveError(int errorCode, String message, int cause);
}
