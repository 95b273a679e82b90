/*
 * A started and bound Android service that tracks location for one campaign and reports progress
 * through local broadcasts and a foreground notification. onStart reads the campaign and location
 * provider from the start intent, and createSession then either resumes the last active session or
 * asks SessionManager for a new one. startSession passes control to UploadLocationManager, whose
 * callbacks update the service's campaign, session, status and last-error fields and relay each
 * event as a broadcast tagged with a "status" extra. Fatal suspension causes stop the service.
 * onDestroy finishes any session still held, and clients that bind or rebind get a snapshot of the
 * current state.
 */
package com.norrodor.adverdriver.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.ActiveCampaignActivity;
import com.norrodor.adverdriver.activity.modal.RequestPhotoActivity;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.entity.UpdateLatLngResponse;
import com.norrodor.adverdriver.datalayer.service.ErrorCodes;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.service.core.SessionManager;
import com.norrodor.adverdriver.service.core.UploadLocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service{
    /**
     * Component name of the service, for callers that address it by name.
     */
    public static final String ACTION_INTENT = LocationService.class.getName();
    /**
     * Action of every broadcast built by getIntent; receivers filter on it and tell events apart
     * by the "status" extra.
     */
    public static final String ACTION_BROADCAST = "com.norrodor.adverdriver.receiver.AbstractLocationServiceReceiver";


    /**
     * Static, so other components can see which campaign is being tracked without binding; onStart
     * sets it on each start.
     */
    public static Long RUNNING_CAMPAIGN_ID = null;

    /**
     * Returned from onBind so clients in the same process can call the service instance directly.
     */
    public class MyBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }

    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notification;
    private static final int NOTIFICATION_ID = 9000;
    private static final int NOTIFICATION_SMALL_ICON = R.drawable.ic_launcher;
    /**
     * Shows the distance with one decimal and the earned value as an integer; see
     * getSessionString.
     */
    private static final String NOTIFICATION_MESSAGE = "%.1f км / %d балл.";


    final MyBinder binder = new MyBinder();

    private SessionManager mSessionManager;
    private UploadLocationManager mUploadLocationManager;

    private Session mSession;
    private Campaign mCampaign;
    private String mLocationProvider = null;

    /**
     * Values of the "status" extra that getIntent puts on each broadcast, one per kind of event.
     */
    public final static int STATUS_SEND_CURRENT_STATE = 0;
    public final static int STATUS_UPDATE_LOCATION = 1;
    public final static int STATUS_CHANGE_LOCATION_STATUS = 2;
    public final static int STATUS_UPDATE_SESSION = 3;
    public final static int STATUS_UPLOADED_ROUTE = 4;
    public final static int STATUS_ERROR_CONNECTION = -1;

    /**
     * Last status reported through onChangeStatus, kept so it can be resent in the snapshot on
     * bind.
     */
    private int mLocationStatus = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Runs on the first bind; later binds go through onRebind because onUnbind returns true.
        onBindOrRebind(intent);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        onBindOrRebind(intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true makes the system call onRebind, not onBind, when a client binds again, so
        // rebinding clients also get the state snapshot.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = null;
        mCampaign = null;
        mLocationProvider = null;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(getApplicationContext());

        mSessionManager = new SessionManager(getApplicationContext());
        mUploadLocationManager = new UploadLocationManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The start intent must carry a parcelable "campaign" and a "LOCATION_PROVIDER" string;
        // the provider is passed on to UploadLocationManager.
        mCampaign = intent.getParcelableExtra("campaign");
        RUNNING_CAMPAIGN_ID = mCampaign.id;

        mLocationProvider = intent.getStringExtra("LOCATION_PROVIDER");

        if(mCampaign == null) throw new IllegalArgumentException("campaign is null");
        if(mLocationProvider == null) throw new IllegalArgumentException("locationProvider is null");

        createSession();
    }

    /**
     * Resumes the last active session for the campaign if one exists, and then reloads its stored
     * route; otherwise it creates a session asynchronously and starts it only once the callback
     * delivers it.
     */
    protected void createSession() {
        mSession = mSessionManager.getLastActiveSession(mCampaign);

        if (mSession == null) {
            mSessionManager.createSession(mCampaign, new SessionManager.ICreateSessionManager() {
                @Override
                public void onCreateSession(Session session) {
                    mSession = session;
                    // A new session has no stored route, so no points are loaded.
                    startSession(false);
                }

                @Override
                public void onError(WebServiceHttpClient sender, int errorCode, String errorMsg) {
                    // The return value is not used here.
                    UploadLocationManager.getCauseByErrorCode(sender, mCampaign, errorCode);

                    broadcastError(errorMsg, errorCode, UploadLocationManager.SUSPENDED_ERROR_CREATE_SESSION);
                    // The session could not be created, so the notification is no longer held in
                    // the foreground and can be swiped away; the service then stops.
                    updateNotificationWithError(errorMsg, true);
                    stopSelf();
                }
            });
        } else {
            // An existing session may already have recorded points, so startSession loads them
            // before tracking resumes.
            startSession(true);
        }
    }

    /**
     * Last recoverable error, replayed by broadcastSendCurrentState so a client that binds later
     * still sees it; onUpdateSession clears it after the next successful upload.
     */
    String lastErrorMessage;
    Integer lastErrorCode;
    Integer lastCause;

    protected void startSession(boolean isNeedLoadingPoints) {
        if (isNeedLoadingPoints) mUploadLocationManager.loadRouteBySession(mSession);

        // Enters the foreground before tracking starts, with the session's current distance and
        // earned values.
        updateNotificationWithResult();

        mUploadLocationManager.start(mCampaign, mSession, mLocationProvider, new UploadLocationManager.IUploadLocationManager() {
            @Override
            public void onUploadedRoute(List<RoutePoint> appendRoutePoints) {
                broadcastUploadedRoutePoints(appendRoutePoints);
            }

            @Override
            public void onConnectionSuspended(WebServiceHttpClient sender, String errorMsg, int errorCode, int cause, int repeatCount) {
                // cause codes are reported by UploadLocationManager
                switch (cause) {
                    // Recoverable causes: the error is remembered and shown in a foreground
                    // notification, and tracking continues.
                    case UploadLocationManager.SUSPENDED_STATUS_IO_EXCEPTION:
                    case UploadLocationManager.SUSPENDED_STATUS_API_EXCEPTION:
                        LocationService.this.lastErrorMessage = errorMsg;
                        LocationService.this.lastErrorCode = errorCode;
                        LocationService.this.lastCause = cause;

                        LocationService.this.broadcastError(errorMsg, errorCode, cause);
                        LocationService.this.updateNotificationWithError(errorMsg, false);
                        break;

                    // The server no longer accepts this session: it is finished, and mSession is
                    // cleared before stopSelf so onDestroy does not finish it a second time or
                    // stop the upload manager.
                    case UploadLocationManager.SUSPENDED_STATUS_NON_ACTIVE:
                    case UploadLocationManager.SUSPENDED_STATUS_BAD_SESSION:
                    case UploadLocationManager.SUSPENDED_STATUS_IS_FINISHED: {
                        LocationService.this.broadcastError(errorMsg, errorCode, cause);

                        LocationService.this.mSessionManager.finishSession(LocationService.this.mSession, true);
                        LocationService.this.mSession = null;

                        LocationService.this.updateNotificationWithError(errorMsg, true);
                        LocationService.this.stopSelf();

                        break;
                    }

                    // A fixed message replaces the server message here. mSession stays set, so
                    // onDestroy finishes the session with false and stops the upload manager.
                    case UploadLocationManager.SUSPENDED_STATUS_DISCONNECT:
                    {
                        String errorMessageNew = "Выполнение кампании остановлено. Отсутствует интернет подключение";
                        LocationService.this.broadcastError(errorMessageNew, errorCode, cause);

                        LocationService.this.updateNotificationWithError(errorMessageNew, true);
                        LocationService.this.stopSelf();

                        break;
                    }

                    case UploadLocationManager.SUSPENDED_INVALID_AUTH:
                    {
                        LocationService.this.broadcastError(errorMsg, errorCode, cause);

                        LocationService.this.updateNotificationWithError(errorMsg, true);
                        LocationService.this.stopSelf();

                        break;
                    }

                    // A fixed message replaces the server message, as for a lost connection, and
                    // the service stops.
                    case UploadLocationManager.SUSPENDED_ILLEGAL_GPS:
                    {
                        String errorMessageNew = "Выполнение кампании остановлено. С GPS-датчика поступают некорректные данные";
                        LocationService.this.broadcastError(errorMessageNew, errorCode, cause);

                        LocationService.this.updateNotificationWithError(errorMessageNew, true);
                        LocationService.this.stopSelf();

                        break;
                    }
                }

                // Checked whatever the cause, so the photo screen opens even when the service has
                // just stopped; FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                // service.
                if(errorCode == ErrorCodes.WAIT_PHOTO) {
                    Intent intent = new Intent(getApplicationContext(), RequestPhotoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("driver_campaign_id", mCampaign.driver_campaign_id);
                    startActivity(intent);
                }
            }

            @Override
            public void onUpdateSession(Campaign campaign, Session session, UpdateLatLngResponse responseUploading) {
                // A successful upload clears the remembered error, so later binds do not replay
                // it.
                LocationService.this.lastErrorMessage = null;
                LocationService.this.lastErrorCode = null;
                LocationService.this.lastCause = null;

                // The campaign and session are replaced with those returned by the upload, which
                // changes the title and values shown in the notification.
                LocationService.this.mCampaign = campaign;
                LocationService.this.mSession = session;

                LocationService.this.broadcastUpdateSession(responseUploading);
                LocationService.this.updateNotificationWithResult();
            }

            @Override
            public void onChangeStatus(int status, String constName) {
                LocationService.this.mLocationStatus = status;
                LocationService.this.broadcastChangeLocationStatus();
            }

            @Override
            public void onLocationChanged(Location location) {
                // The flag tells receivers whether the location was accepted for the route (false)
                // or passed on unchecked (true).
                LocationService.this.broadcastUpdateLocation(location, false);
            }

            @Override
            public void onLocationChangedNoChecked(Location location) {
                LocationService.this.broadcastUpdateLocation(location, true);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification; error notifications posted through notify stay
        // visible.
        stopForeground(true);

        // A session is still held only when tracking did not end through a server-side finish; the
        // managers are released only in that case.
        if (mSession != null) {
            mSessionManager.finishSession(mSession, false);

            mUploadLocationManager.stop(true);
            mSessionManager = null;
            mUploadLocationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Called when a client binds or rebinds to the service.
     */
    public void onBindOrRebind(Intent intent) {
        // Without a session there is nothing to report, so a client that binds before the session
        // exists gets no snapshot.
        if (mSession != null) {
            broadcastSendCurrentState();
        }
    }

    private void broadcastSendCurrentState() {
            // The route and location points are copied into new lists for the broadcast, together
            // with the session, campaign and last status.
            final Intent intent = LocationService.getIntent(STATUS_SEND_CURRENT_STATE)
                    .putExtra("session", mSession)
                    .putExtra("campaign", mCampaign)
                    .putExtra("locationStatus", mLocationStatus)
                    .putParcelableArrayListExtra("routePoints", new ArrayList(mUploadLocationManager.getRoutePoints()))
                    .putParcelableArrayListExtra("locationPoints", new ArrayList(mUploadLocationManager.getLocationPoints()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // The last error is replayed only when all three parts are set; onUpdateSession clears
            // all three together.
            if(lastErrorMessage != null && lastErrorCode != null && lastCause != null)
            {
                broadcastError(lastErrorMessage, lastErrorCode, lastCause);
            }
    }

    private void broadcastChangeLocationStatus() {
        final Intent intent = LocationService.getIntent(STATUS_CHANGE_LOCATION_STATUS)
                .putExtra("locationStatus", mLocationStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdateSession(UpdateLatLngResponse responseUploading) {
        final Intent intent = LocationService.getIntent(STATUS_UPDATE_SESSION)
            .putExtra("session", mSession)
                .putExtra("campaign", mCampaign)
            .putExtra("response", responseUploading);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdateLocation(Location location, boolean ignoreRouting) {
        final Intent intent = LocationService.getIntent(STATUS_UPDATE_LOCATION)
                .putExtra("location", location)
                .putExtra("ignoreRouting", ignoreRouting);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUploadedRoutePoints(List<RoutePoint> location) {
        final Intent intent = LocationService.getIntent(STATUS_UPLOADED_ROUTE)
                .putExtra("route", new ArrayList(location));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the STATUS_ERROR_CONNECTION status for every kind of failure; receivers tell them
     * apart by the "cause" and "code" extras.
     */
    private void broadcastError(String errorMsg, int errorCode, int cause) {
        final Intent intent = LocationService.getIntent(STATUS_ERROR_CONNECTION)
                .putExtra("code", errorCode)
                .putExtra("message", errorMsg)
                .putExtra("cause", cause);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Public so receivers can build matching intents or filters; each intent carries
     * ACTION_BROADCAST and the given status.
     */
    public static Intent getIntent(final int status) {
        final Intent intent = new Intent(ACTION_BROADCAST);
        intent.setAction(ACTION_BROADCAST);
        intent.putExtra("status", status);
        return intent;
    }

    /**
     * For a finished session the foreground state ends and the error is posted as a normal
     * notification that clears when tapped; otherwise the foreground notification is replaced with
     * the error text.
     */
    private void updateNotificationWithError(String errorMessage, boolean isFinishedSession) {
        if (isFinishedSession) {
            stopForeground(true);

            notificationManager.notify(NOTIFICATION_ID,
                    getNotificationBuilder(errorMessage).setAutoCancel(true).build());
        } else {
            startForeground(NOTIFICATION_ID,
                    getNotificationBuilder(errorMessage).build());
        }
    }

    /**
     * Uses the same NOTIFICATION_ID as the error path, so the result text replaces any earlier
     * error text.
     */
    private void updateNotificationWithResult() {
        startForeground(NOTIFICATION_ID,
                getNotificationBuilder(getSessionString()).build());
    }

    /**
     * Reuses one builder held by the service, setting the title to the campaign name and the given
     * text on each call.
     */
    private NotificationCompat.Builder getNotificationBuilder(String updateMessage) {
        notification
                .setContentTitle(mCampaign.name)
                .setContentText(updateMessage)
                .setContentIntent(getPendingIntentForNotification())
                .setSmallIcon(NOTIFICATION_SMALL_ICON);

        return notification;
    }

    private PendingIntent getPendingIntentForNotification() {
        Intent intent = new Intent(this, ActiveCampaignActivity.class);
        intent.putExtra("campaign", mCampaign);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The campaign's driver_campaign_id is used as the request code, so each campaign gets its
        // own PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.getActivity(this, (int) mCampaign.driver_campaign_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getSessionString() {
        // For example, traveled 12.34 and earned 7.9 give "12.3 км / 7 балл.", because the cast to
        // int drops the fraction of the earned value.
        return String.format(NOTIFICATION_MESSAGE, mSession.traveled, (int) mSession.earned);
    }
}
