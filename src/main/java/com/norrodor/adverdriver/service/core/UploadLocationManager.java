/*
 * Streams location fixes to the server in batches while a campaign session runs. start() hooks an
 * UpdateLocation source whose accepted fixes go into mLocationBundle (all points) and
 * mLocationBuffer (not yet sent), then posts a Handler task that moves the buffer into mSnapshot
 * and sends it with UpdateLatLng, polling every 500 ms while idle. The send branch posts no
 * follow-up itself; the protocol callbacks schedule the next run. Success turns the snapshot into
 * stored RoutePoint rows, saves new session and campaign totals and advances offset; failure maps
 * the error code to a cause and either retries the same snapshot or calls stop(true).
 */
package com.norrodor.adverdriver.service.core;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.entity.UpdateLatLngResponse;
import com.norrodor.adverdriver.datalayer.method.advert.UpdateLatLng;
import com.norrodor.adverdriver.datalayer.service.ErrorCodes;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLocationManager{
    /** For uploading buffer as asynchronous the buffer as copy */
    private final List<Location> mLocationBuffer= new ArrayList<Location>(0);
    /** Store all points from last updated session*/
    private final List<Location> mLocationBundle = new ArrayList<Location>(0);
    /** Store RoutePoint object server responses */
    private final List<RoutePoint> mRoutePointBundle = new ArrayList<RoutePoint>(0);
    /**
     * Batch being sent. It is cleared only after a successful upload or a full reset, so after a
     * failed request the same points are resent together with any that arrived meanwhile.
     */
    private final List<Location> mSnapshot = new ArrayList<Location>(0);


    /**
     * @return the List object which <code>List&lt;RoutePoint&gt;</code> , that created by server responses.
     */
    public List<RoutePoint> getRoutePoints(){
        // Returns the live list, not a copy; it grows on each successful upload and is replaced by
        // loadRouteBySession.
        return mRoutePointBundle;
    }

    /**
     * @return the List of <code>List&lt;Location&gt;</code> , that created by onLocationChanged event.
     */
    public List<Location> getLocationPoints() {
        // Live list of every accepted fix since the last full reset; uploading never trims it.
        return mLocationBundle;
    }

    /**
     * Only creates the location source; nothing runs until start().
     */
    public UploadLocationManager(Context context){
        mContext = context;
        this.mUpdateLocation = new UpdateLocation(context);
        isRunning = false;
    }
    final Context mContext;
    final UpdateLocation mUpdateLocation;

    /**
     * Created on the constructing thread, so that thread needs a Looper and every upload run
     * executes on it.
     */
    private final Handler uploadPointsProcessHandler = new Handler();

    /**
     * Callback set for the owner; it also receives the raw UpdateLocation events, which start()
     * forwards.
     */
    public interface IUploadLocationManager extends UpdateLocation.IUpdateLocation{
        /**
         * Event when upload manager loaded points list by server response
         * @param points new created points list
         */
        void onUploadedRoute(List<RoutePoint> points);

        /**
         * Called at the start of each error series, and once more with SUSPENDED_STATUS_DISCONNECT
         * when connection errors outlast the eight minute limit; cause is one of the SUSPENDED_
         * constants.
         */
        void onConnectionSuspended(WebServiceHttpClient invoker,String message,int errorCode,int cause,int errorCount);

        void onUpdateSession(Campaign entityOfCampaign,Session entityOfSession,UpdateLatLngResponse result);
    }


    Campaign mCampaign = null;
    Session mSession = null;
    IUploadLocationManager mIUploadLocationManager;
    /**
     * Count of points already accepted by the server; sent with each batch and advanced by the
     * batch size on success.
     */
    int offset = 0;
    /**
     * Guards start/stop and keeps repeatTaskAfterDelay from posting once stopped.
     */
    boolean isRunning = false;

    /**
     * A call while already running is ignored, including its new campaign, session and listener;
     * otherwise the first upload run is posted at once.
     */
    public synchronized void start(Campaign entityOfCampaign,
                                   Session entityOfSession,
                                   String providerName,
                                   IUploadLocationManager iUploadLocationManager){
        if(!isRunning){       //run only unstarted / stopped service.
            isRunning = true;
            mCampaign = entityOfCampaign;
            mSession = entityOfSession;
            mIUploadLocationManager = iUploadLocationManager;
            mUpdateLocation.start(providerName, new UpdateLocation.IUpdateLocation() {
                @Override
                public void onChangeStatus(int status, String providerName) {
                    mIUploadLocationManager.onChangeStatus(status,providerName);
                }

                @Override
                public void onLocationChanged(Location location) {
                    mIUploadLocationManager.onLocationChanged(location);
                    // The lock is shared with the upload task so no fix lands between copying the
                    // buffer into the snapshot and clearing it.
                    synchronized (mLocationBuffer){
                        mLocationBundle.add(location);
                        mLocationBuffer.add(location);
                        Log.d(TAG,"mLocationBuffer append location. Size:"+mLocationBuffer.size()+" All: "+mLocationBundle.size());
                    }
                }

                @Override
                public void onLocationChangedNoChecked(Location location) {
                    mIUploadLocationManager.onLocationChangedNoChecked(location);
                }
            });
            repeatTaskAfterDelay(0);
        }else{
            log("Already running task");
        }
    }

    /**
     * Cancels the in-flight request and any pending run before stopping location updates.
     * Campaign, session and listener are dropped in both modes, so start() must supply them again.
     */
    public synchronized  void stop(boolean isFullReset){
        if (isRunning){
            isRunning = false;

            if (updateLatLng!=null)
                updateLatLng.close();

            uploadPointsProcessHandler.removeCallbacks(runnableUploadPointsTask);
            mUpdateLocation.stop(isFullReset);

            // Without a full reset the collected points, the unsent batch and the offset are kept,
            // so a later start() continues the same lists.
            if (isFullReset){
                mLocationBuffer.clear();
                mLocationBundle.clear();
                mRoutePointBundle.clear();
                mSnapshot.clear();
                offset = 0;
            }
            // A later start begins a new error series.
            repeatErrorCounter = 0;
            mLastErrorCode = 0;
            mFirstErrorTimestamp = 0;
            mIUploadLocationManager = null;
            mCampaign = null;
            mSession = null;
        }
    }

    /**
     * Milliseconds between runs, used both while idle and before a retry.
     */
    private static final long DELAY_UPLOAD_POINTS=500;

    /**
     * A delay of 0 posts without delay; nothing is posted once stopped, which ends the loop.
     */
    private synchronized void repeatTaskAfterDelay(long delay){
        if (isRunning) {     //if process not close then allow continuing to run task
            if (delay==0)
                uploadPointsProcessHandler.post(runnableUploadPointsTask);
            else
                uploadPointsProcessHandler.postDelayed(runnableUploadPointsTask, delay);
        }
    }

    @SuppressWarnings("CanBeFinal")
    Runnable runnableUploadPointsTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLocationBuffer) {
                // With nothing pending the task only reschedules itself; mSnapshot is checked too
                // because a failed batch stays there for retry.
                if (mSnapshot.size() == 0 &&
                        mLocationBuffer.size() == 0) {
                    repeatTaskAfterDelay(DELAY_UPLOAD_POINTS);
                } else {
                    // Appends rather than replaces, so a retried batch keeps its old points first
                    // and offset still refers to its first point.
                    mSnapshot.addAll(mLocationBuffer);
                    mLocationBuffer.clear();
                    Log.d(TAG,"mSnapshot addAll mLocationBuffer and send to server. Size: "+mSnapshot.size());

                    // A new request per batch; its callbacks post the next run.
                    updateLatLng = new UpdateLatLng(mContext);
                    try {
                        updateLatLng.start(mCampaign.driver_campaign_id, mSession.id, mSnapshot, offset, protocol);
                    } catch (JSONException e) {
                        // A JSON build failure throws out of the Handler task and no further run
                        // is posted.
                        throw new IllegalStateException("Incorrect points in mLocationBundle", e);
                    }
                }
            }
        }
    };

    /**
     * In-flight request, closed by stop() and nulled by both callbacks.
     */
    UpdateLatLng updateLatLng;

    static String TAG = "UploadManager";

    /**
     * Error series state: a series is a run of failures with the same code; the counter counts
     * them and the timestamp marks the first, for the eight minute limit.
     */
    int repeatErrorCounter = 0;
    int mLastErrorCode = 0;
    long mFirstErrorTimestamp = 0;

    WebServiceHttpClientProtocol protocol = new WebServiceHttpClientProtocol() {
        @Override
        public void successResult(final WebServiceHttpClient invoker,Object entityObject) {
            // Any success ends the current error series.
            updateLatLng = null;
            repeatErrorCounter = 0;
            mLastErrorCode = 0;
            mFirstErrorTimestamp = 0 ;

            UpdateLatLngResponse result = (UpdateLatLngResponse)entityObject;

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
            // result.stopover and result.tariff_zone_id are read as arrays parallel to mSnapshot,
            // so they need at least its length; a stopover of -1 drops that point.
            for (int i=0;i<mSnapshot.size();i++){
                if (result.stopover[i]!=-1)
                    points.add(createRoutePointObject(mSnapshot.get(i),result,i));
                else
                    Log.d(TAG, "Point with pos:" + i + " already uploading");
            }

            // Rows are written before listeners hear of them, through the one handle opened above
            // and closed below.
            RoutePoint.insertAll(RoutePoint.class,db,points.toArray(new RoutePoint[points.size()]));
            mIUploadLocationManager.onUploadedRoute(points);
            updateSessionValues(result,db);
            mIUploadLocationManager.onUpdateSession(mCampaign,mSession,result);

            // Advances by the whole snapshot, dropped points included. Example: a batch of 4 sent
            // at offset 10 with one -1 stores 3 points and sets offset to 14.
            offset += mSnapshot.size();

            mSnapshot.clear();
            Log.d(TAG, "mSnapshot is clearing after uploading point. Uploading: " + points.size());

            mRoutePointBundle.addAll(points);    //add all route points list to this.
            DatabaseManager.getInstance().closeDatabase();

            repeatTaskAfterDelay(DELAY_UPLOAD_POINTS);
        }

        @Override
        public void errorResult(WebServiceHttpClient invoker,int errorCode, String errorMessage) {
            Log.d(TAG, "error in uploading points process. "+errorMessage);
            updateLatLng = null;
            // A different code starts a new series, resetting counter and timestamp.
            if (errorCode!=mLastErrorCode){
                repeatErrorCounter = 0;
                mFirstErrorTimestamp=0;
            }

            // For unlisted codes this may also save a campaign status parsed from the error body.
            short statusReason = getCauseByErrorCode(invoker,mCampaign,errorCode);
            // connection and generic API errors are retried, anything else stops the upload
            boolean isCurable = statusReason == SUSPENDED_STATUS_IO_EXCEPTION
                    || statusReason == SUSPENDED_STATUS_API_EXCEPTION;

            // Captured before the counter is bumped, so the timestamp, the WAIT_PHOTO flag and the
            // listener notice happen on a series' first error only.
            final boolean isNewErrorSeries = repeatErrorCounter == 0;
            if (isNewErrorSeries) {
                mFirstErrorTimestamp = System.currentTimeMillis();        //let assumaed as new error
                if (errorCode == ErrorCodes.WAIT_PHOTO)
                    Campaign.SetWaitPhoto(mCampaign,(byte)1); //curable;
            }

            // Example: the first IO error sets the timestamp; retries keep the same code, so the
            // series runs until more than 480000 ms have passed, when the listener gets
            // SUSPENDED_STATUS_DISCONNECT and a full reset follows.
            if (statusReason == SUSPENDED_STATUS_IO_EXCEPTION) {      //if no connection to server
                Log.d("ACTIVE_SERVICE",(System.currentTimeMillis()-mFirstErrorTimestamp)+" ms no has connection" );
                //if continue no server connection by 8 Minutes
                if (System.currentTimeMillis() - mFirstErrorTimestamp > MAX_WAIT_SUCCESS_CONNECTION){
                    //stop all services
                    mIUploadLocationManager.onConnectionSuspended(invoker,errorMessage,errorCode, SUSPENDED_STATUS_DISCONNECT,repeatErrorCounter);
                    // stop(true) clears the lists and the listener, so the return skips the
                    // counting, notice and retry below.
                    stop(true);
                    return;
                }
            }

            mLastErrorCode = errorCode;
            repeatErrorCounter +=1;

            if (isNewErrorSeries)   //notify about new cause disconnection
                mIUploadLocationManager.onConnectionSuspended(invoker,errorMessage,errorCode,statusReason,repeatErrorCounter);


            // Retries keep mSnapshot intact; any other cause, such as invalid auth, bad session,
            // illegal GPS or a finished or non-active campaign, stops with a full reset.
            if (isCurable){      //restart this process by connection error
                repeatTaskAfterDelay(DELAY_UPLOAD_POINTS);
            }else{
                stop(true);
            }
        }
    };

    /**
     * Cause codes passed to onConnectionSuspended; only -1 and 0 are retried.
     */
    public static final short SUSPENDED_ERROR_CREATE_SESSION = 6;
    public static final short SUSPENDED_INVALID_AUTH = 5;
    public static final short SUSPENDED_STATUS_DISCONNECT = 4;
    public static final short SUSPENDED_STATUS_IS_FINISHED = 3;
    public static final short SUSPENDED_STATUS_BAD_SESSION = 2;
    public static final short SUSPENDED_STATUS_NON_ACTIVE = 1;
    public static final short SUSPENDED_STATUS_IO_EXCEPTION = -1;
    public static final short SUSPENDED_STATUS_API_EXCEPTION = 0;
    public static final short SUSPENDED_ILLEGAL_GPS = 7;

    private static final long MAX_WAIT_SUCCESS_CONNECTION = 480000; //milliseconds = 8 min

    static void log(String msg){
        Log.d("UploadLocationManager",msg);
    }

    /**
     * Maps specific server and client error codes to a cause; any other code is judged from the
     * error response body.
     */
    public static short getCauseByErrorCode(WebServiceHttpClient invoker,Campaign entityOfCampaign,int errorCode){
        short cause;
        switch (errorCode){
            case ErrorCodes.USER_IS_BLOCKING:
            case ErrorCodes.AUTH_TOKEN_INVALID:cause = SUSPENDED_INVALID_AUTH;
                break;
            case WebServiceHttpClient.ERROR_CODE_IO_EXCEPTION: cause = SUSPENDED_STATUS_IO_EXCEPTION;
                break;
            case ErrorCodes.SESSION_BAD: cause = SUSPENDED_STATUS_BAD_SESSION;
                break;
            case ErrorCodes.ILLEGAL_GPS: cause = SUSPENDED_ILLEGAL_GPS;
                break;
            default:
                cause = getCauseHttpClientException(invoker, entityOfCampaign);
                break;
        }
        return cause;
    }

    /**
     * If the last error response carries a status, copies it and a non-empty cancel_reason into
     * the campaign, saves it and returns IS_FINISHED when isDone() then holds, else NON_ACTIVE.
     * Without a status it returns 0, SUSPENDED_STATUS_API_EXCEPTION, which errorResult retries.
     */
    public static  short getCauseHttpClientException(WebServiceHttpClient invoker,Campaign entityOfCampaign){
        short result = 0;
        JSONObject object = invoker.getLastResultsInErrorResponse();
        boolean bParsed = (object!=null &&  object.has("status") );
        if (bParsed){
            String status = object.optString("status");
            String cancelReason = object.optString("cancel_reason");
            entityOfCampaign.status = status;
            // optString gives an empty string for a missing key, so a missing reason leaves the
            // stored one unchanged.
            if(!TextUtils.isEmpty(cancelReason))
                entityOfCampaign.cancel_reason = cancelReason;

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            entityOfCampaign.setDatabase(db);
            entityOfCampaign.save();
            entityOfCampaign.setDatabase(null);
            DatabaseManager.getInstance().closeDatabase();

            result = entityOfCampaign.isDone() ? SUSPENDED_STATUS_IS_FINISHED : SUSPENDED_STATUS_NON_ACTIVE;
        }

        return result;
    }

    /**
     * Replaces the in-memory route with the stored points of that session; it refuses while
     * running, since upload callbacks add to the same list.
     */
    public void loadRouteBySession(Session session) {
        if (isRunning)
            throw new IllegalStateException("Call this method if task no running");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<RoutePoint> result = RoutePoint.getPointsBySessionId(db,session.id);
        mRoutePointBundle.clear();
        mRoutePointBundle.addAll(result);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Copies per-session and campaign-wide totals from the response, clears wait_photo (set by
     * errorResult on WAIT_PHOTO), saves both through the caller's open handle and broadcasts the
     * campaign locally.
     */
    private void updateSessionValues(UpdateLatLngResponse result, SQLiteDatabase db) {
        mSession.earned = result.session.earned;
        mSession.traveled = result.session.traveled;

        mCampaign.earned = result.total.earned;
        mCampaign.traveled = result.total.traveled;
        mCampaign.no_paid = result.no_paid;
        mCampaign.wait_photo = 0;

        mSession.setDatabase(db);
        mCampaign.setDatabase(db);
        mSession.save();
        mCampaign.save();
        mSession.setDatabase(null);
        mCampaign.setDatabase(null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent(ACTION_NOTIFY_CHANGE_CAMPAIGN).putExtra("campaign",mCampaign));
    }

    /**
     * tariff_zone_id is set only for a positive id, so 0 or below leaves the RoutePoint default;
     * insert_at comes from DateUtils.mysqlDateTime at creation, not from the fix's time.
     */
    private RoutePoint createRoutePointObject(Location location,int tariffZoneId,byte stopover){
        RoutePoint value = new RoutePoint();
        value.session_id = mSession.getId();
        value.driver_campaign_id = mCampaign.driver_campaign_id;
        value.latitude = location.getLatitude();
        value.longitude = location.getLongitude();
        value.insert_at =  DateUtils.mysqlDateTime();
        if (tariffZoneId>0)
            value.tariff_zone_id = tariffZoneId;

        value.stopover = stopover;
        return value;
    }


    /**
     * Reads index i of the response's parallel arrays for the snapshot point at that index.
     */
    private RoutePoint createRoutePointObject(Location location,UpdateLatLngResponse result,int i){

        return createRoutePointObject(location, result.tariff_zone_id[i], result.stopover[i]);
    }

    /**
     * Action of the local broadcast sent after each successful batch, carrying the campaign as the
     * "campaign" extra.
     */
    public static final String ACTION_NOTIFY_CHANGE_CAMPAIGN =
            "com.norrodor.adverdriver.service.core.notifyChangeCampaign";

}
