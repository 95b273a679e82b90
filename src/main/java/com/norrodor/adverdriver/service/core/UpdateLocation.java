/*
 * Filters position fixes from the device GPS provider or from a replayed test route, and reports
 * them with status changes to one IUpdateLocation receiver. start registers the receiver and the
 * location listeners. stop removes them and, when asked, clears the filter state so the next run
 * starts again from waiting for a first fix. Fixes from the listeners are funnelled into
 * locationListener, which forwards each non-null one unchecked, then applies stand-still, accuracy
 * and 25 m spacing checks while updating the shared mStatus and lastLocation. For the TEST
 * provider a mock provider is registered and route points are pushed into it on a schedule.
 */
package com.norrodor.adverdriver.service.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norrodor.adverdriver.test.GeoJsonRoute;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Дополнительная проверка получаемог местоположения
 */
public class UpdateLocation {
    //todo настроить частоту
    private static final int MIN_TIME_UPDATE_LOCATION = 500;
    /**
     * Допустиый предел погрешности [м]
     */
    private static final float MAX_VALID_ACC = 100;
    /**
     * Минимальная допустимая скорость [м/с]
     */
    private static final float MIN_VALID_SPEED = (20f * 1000) / (60f * 60f);
    /**
     * Минимальная скорость для начала движения [м/с]
     */
    private static final float MIN_SPEED_FOR_MOVING = (2f * 1000) / (60f * 60f);
    /**
     * минимальное значение пути(расстояние) между точками [м]
     */
    private static final float MIN_DISTANCE_BETWEEN_LOCATION = 25;

    /**
     * Chooses whether fixes come through the fused-API listener (true) or through the framework
     * listeners; start sets it false for both accepted providers, and stop puts it back to true.
     */
    private boolean isFusedLocationSupported = true;

    /**
     * Признак ожидания первого значения местоположения
     */
    private boolean IS_NO_INIT_LOCATION = true;
    /**
     * Признак пропуска первых нескольких значений изменения скорости
     */
    private boolean IS_NO_INIT_SPEED = true;

    // первоначально статус
    private short mStatus = 0;

    /**
     * Tracked from the GPS listener's enable and disable callbacks; while it is false,
     * changeStatus still records each new status but sends nothing to the receiver.
     */
    private boolean isGPSEnabled = true;

    /**
     * Status codes passed to onChangeStatus; a value of 0 in mStatus means no status has been set
     * yet in this run, and statusToString renders it as "0".
     */
    public static final short STATUS_GPS_DISABLED = 1;
    public static final short STATUS_WAIT_FIRST_LOCATION = 2;
    public static final short STATUS_WAIT_NORMAL_LOCATION = 3;
    public static final short STATUS_WAIT_NORMAL_SPEED = 4;
    public static final short STATUS_GOOD_SIGNAL = 5;
    public static final short STATUS_BAD_SIGNAL = 6;
    public static final short STATUS_ACCESS_MOCK_LOCATION = 7;
    public static final short STATUS_STAND_BY = 8;

    /**
     * Guards start and stop so that each registers or removes the listeners only once per run.
     */
    boolean isRunning = false;

    private final Context mContext;

    private final LocationManager mLocationManager;
    private final GoogleApiClient mGoogleApiClient;

    static final String TAG = "UpdateLocation";

    public static final String LOCATION_TEST_PROVIDER = "TEST";

    private String mProvider;
    /**
     * Set by start and cleared by stop; the listener callbacks and changeStatus call it without a
     * null check, so they rely on it being set while updates are flowing.
     */
    private IUpdateLocation mIUpdateLocation;

    /**
     * Builds the Google API client with this object's connection callbacks but does not connect
     * it; the location manager is fetched once and used for every framework request and
     * test-provider call.
     */
    public UpdateLocation(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Для управления потоком получения местоположения
     *
     */
    public interface IUpdateLocation {
        /**
         * Обновление текущей локации
         *
         * @param location
         */
        void onLocationChanged(Location location);

        /**
         * Обновление текущей локации, но без проверок
         *
         * @param location
         */
        void onLocationChangedNoChecked(Location location);


        /**
         * Изменение статуса
         *
         * @param status код статуса (STATUS_*)
         * @param value  текстовое имя статуса
         */
        void onChangeStatus(int status, String value);
    }


    /**
     * Запуск получения местоположения
     *
     * @param locationProvider Поставщик gps или TEST
     * @param updateLocation   получатель обновлений местоположения и статуса
     */
    public synchronized void start(String locationProvider, IUpdateLocation updateLocation) {
        // Only "gps" and TEST are accepted; any other name, or null, fails before any state
        // changes.
        if (locationProvider == null || (!locationProvider.equals(LocationManager.GPS_PROVIDER) && !locationProvider.equals(LOCATION_TEST_PROVIDER)))
            throw new IllegalArgumentException("Location Provider with name '" + locationProvider + "' no supported");

        // A second start while running is ignored, so the first receiver and provider stay in
        // effect.
        if (isRunning) {
            Log.d(TAG, "Location Requesting is already running");

        } else {
            // Receiver and provider must be set before startLocationRequest, which reads mProvider
            // and may report a status at once.
            mIUpdateLocation = updateLocation;
            mProvider = locationProvider;
            isRunning = true;
            // Both accepted providers take this branch, so fused updates are switched off and the
            // framework listeners are used.
            if (mProvider.equals(LOCATION_TEST_PROVIDER) || mProvider.equals(LocationManager.GPS_PROVIDER)) {
                isFusedLocationSupported = false;
                startLocationRequest();

            } else {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                } else {
                    startLocationRequest();

                }
            }
        }
    }


    /**
     * Остановка сервиса получения местоположения
     *
     * @param isResetState true-сброс настроек переключения состояний (для переподключения)
     */
    public void stop(boolean isResetState) {
        if (!isRunning) {
            Log.d(TAG, "Location Requesting is no running");

        } else {
            // повторно пропускаем устанавливаем значения
            if (isResetState) {
                // A reset makes the next start report STATUS_WAIT_FIRST_LOCATION again and forget
                // the last accepted fix, so the first fix of the new run is not distance-checked
                // against an old one.
                IS_NO_INIT_LOCATION = true;
                IS_NO_INIT_SPEED = true;
                mStatus = 0;
                lastLocation = null;
            }
            // Must run before mProvider is cleared, since stopLocationUpdates reads it to decide
            // whether to stop mocking.
            stopLocationUpdates();
            mIUpdateLocation = null;
            mProvider = null;
            isRunning = false;
            isFusedLocationSupported = true;
        }
    }

    private void startLocationRequest() {
        // Only the first request of a run reports waiting; a restart after stop(false) keeps the
        // current status.
        if (mStatus == 0)
            changeStatus(STATUS_WAIT_FIRST_LOCATION);

        if (isFusedLocationSupported) {
            // запрос координат
            LocationRequest mLocationRequest = new LocationRequest();
            // Interval and fastest interval are both 500 ms, so the fused API is asked for at most
            // one fix every half second.
            mLocationRequest.setInterval(MIN_TIME_UPDATE_LOCATION);
            mLocationRequest.setFastestInterval(MIN_TIME_UPDATE_LOCATION);
            // выбираем приоритет NETWORK_PROVIDER или GPS_PROVIDER
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, locationListener);

        }

        // Mocking starts first so the TEST provider is registered before the listener below
        // subscribes to it.
        if (mProvider.equals(LOCATION_TEST_PROVIDER))
            startMockingLocation();
        // A mock start without permission has already stopped the run.
        if (!isRunning)
            return;

        // запрос координат gps
        mLocationManager.requestLocationUpdates(mProvider, MIN_TIME_UPDATE_LOCATION, 0, locationGPSListener);

        // одноразовый запрос координат с network
        if (mProvider.equals(LocationManager.GPS_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationNetworkListener);

        Log.d(TAG, "Start Location Request");
    }

    protected void stopLocationUpdates() {
        // Mock playback is stopped first, so no queued route point is pushed after the listeners
        // are gone.
        if (mProvider.equals(LOCATION_TEST_PROVIDER))
            stopMockingLocation();

        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);

        // Both framework listeners are removed unconditionally, which also covers the network
        // one-shot if it has not fired yet.
        mLocationManager.removeUpdates(locationGPSListener);
        mLocationManager.removeUpdates(locationNetworkListener);
        Log.d(TAG, "Stop Location Request");

    }

    GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // On failure the fused path is dropped and the framework listeners are registered
            // instead.
            isFusedLocationSupported = false;
            Log.d(TAG, "Fused Location Api Is Not Supported");
            startLocationRequest();

        }
    };

    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.d(TAG, "Google Api onConnected");
            // Starts the requests once the client is connected; with isFusedLocationSupported
            // still true, this also subscribes locationListener to fused updates.
            startLocationRequest();
        }

        @Override
        public void onConnectionSuspended(int i) {
            String cause = null;
            // Codes 2 and 1 are named after GoogleApiClient.ConnectionCallbacks'
            // CAUSE_NETWORK_LOST and CAUSE_SERVICE_DISCONNECTED; any other code is logged as its
            // number, and nothing is restarted here.
            if (i == 2) {
                cause = "CAUSE_NETWORK_LOST";
            } else if (i == 1) {
                cause = "CAUSE_SERVICE_DISCONNECTED";
            } else {
                cause = String.valueOf(i);

            }
            Log.d(TAG, "Google Api onConnectionSuspended. Cause: " + cause);

        }
    };

    /**
     * Last fix that passed every check; it is used for the stand-still test and the 25 m spacing
     * check, and it is left unchanged when a fix is rejected.
     */
    private Location lastLocation = null;


    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // обработка входящего местоположения
            Log.d(TAG, "Receive location: " + location);
            // Null fixes are dropped without any callback.
            if (location != null) {
                // отпраляем напрямую в сервис
                mIUpdateLocation.onLocationChangedNoChecked(location);


                boolean isBadAccuracy = false;

                // проверка первого получения координаты
                if (IS_NO_INIT_LOCATION) {
                    // The first fix of a run moves the status to waiting for a usable fix, even if
                    // this fix is rejected below.
                    changeStatus(STATUS_WAIT_NORMAL_LOCATION);
                    IS_NO_INIT_LOCATION = false;

                }

                // скорость еще не установлена (только для getSpeed) - берем значение из getSpeed()
                boolean isInitSpeed = lastLocation != null ? lastLocation.getSpeed() < MIN_SPEED_FOR_MOVING : true;
                // проверка только, если предыдущая локация тоже была стоящей и текущая скорость меньше допустимой
                if (isInitSpeed && location.getSpeed() < MIN_SPEED_FOR_MOVING) {
                    // Stand-still case: if there is no accepted fix yet, or the last accepted one
                    // was slower than 2 km/h (about 0.556 m/s), a current speed below that only
                    // reports STATUS_STAND_BY, and the fix is neither stored nor forwarded as
                    // checked. For example, with lastLocation null and a speed of 0.3 m/s the
                    // status becomes STAND_BY, and lastLocation stays null until a faster fix
                    // arrives.
                    changeStatus(STATUS_STAND_BY);

                } else {
                    // Reached when the current fix or the last accepted one is at least 0.556 m/s.
                    // A fix of 0.3 m/s right after an accepted 10 m/s fix reports STAND_BY but
                    // still goes through the checks below, and if it is accepted the status moves
                    // on to STATUS_GOOD_SIGNAL.
                    if (location.getSpeed() < MIN_SPEED_FOR_MOVING)
                        changeStatus(STATUS_STAND_BY);


                    // A fix with no accuracy counts as bad, as does one whose accuracy radius
                    // exceeds 100 m; for example, 120 m is bad and exactly 100 m passes.
                    if (!location.hasAccuracy() || location.getAccuracy() > MAX_VALID_ACC)
                        isBadAccuracy = true;

                    if (isBadAccuracy) {
                        // While still waiting for the first usable fix, a bad one keeps
                        // STATUS_WAIT_NORMAL_LOCATION; otherwise, including right after a STAND_BY
                        // above, the status becomes STATUS_BAD_SIGNAL.
                        if (mStatus != STATUS_WAIT_NORMAL_LOCATION)
                            changeStatus(STATUS_BAD_SIGNAL);

                        Log.d(TAG, "Bad Signal. Accuracy: " + location.getAccuracy());
                    } else {

                        // проверка на минимальную дистанцию между точками
                        if (lastLocation != null) {
                            float distance = lastLocation.distanceTo(location);
                            // Fixes closer than 25 m to the last accepted one are dropped with no
                            // status change and without moving lastLocation, so slow creep is
                            // measured from the last accepted point. For fixes 10 m apart, the
                            // second (10 m) and third (20 m) are dropped and a fourth at 30 m is
                            // accepted.
                            if (distance < MIN_DISTANCE_BETWEEN_LOCATION) {
                                Log.d(TAG, "Bad minDistance: Distance From Prev: " + distance + " meters");
                                return;
                            }
                        }
                        lastLocation = location;

                        // The good-signal status is sent only on a transition, so a run of
                        // accepted fixes notifies the receiver once.
                        if (mStatus != STATUS_GOOD_SIGNAL)
                            changeStatus(STATUS_GOOD_SIGNAL);

                        // Only fixes that pass the speed, accuracy and spacing checks reach the
                        // checked callback, while the unchecked one received every non-null fix.
                        mIUpdateLocation.onLocationChanged(location);
                    }
                }
            }


        }
    };

    private android.location.LocationListener locationNetworkListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A network fix goes through the same filter, then this listener unregisters itself,
            // so only the first network fix is used.
            locationListener.onLocationChanged(location);

            // отключаем мониторинг после первого получения координат
            mLocationManager.removeUpdates(locationNetworkListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Stops waiting for a network fix once that provider is switched off.
            mLocationManager.removeUpdates(locationNetworkListener);
        }
    };

    private android.location.LocationListener locationGPSListener = new android.location.LocationListener() {
        short mStatusBeforeDisabled = -1;

        @Override
        public void onLocationChanged(Location location) {
            // With fused updates active, fixes come through locationListener directly. Forwarding
            // here as well would deliver each fix twice.
            if (!isFusedLocationSupported)
                locationListener.onLocationChanged(location);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {
            String str = null;
            // Provider status codes are turned into names only for the log; they do not change
            // mStatus.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    str = "OUT_OF_SERVICE";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    str = "TEMPORARILY_UNAVAILABLE";
                    break;
                case LocationProvider.AVAILABLE:
                    str = "AVAILABLE";
                    break;
                default:
                    str = String.valueOf(status);
                    break;
            }
            Log.d(TAG, "onStatusChanged: " + str);
        }

        @Override
        public void onProviderEnabled(String providerName) {

            isGPSEnabled = true;
            Log.d(TAG, providerName + " - onProviderEnabled");

            // On re-enable the receiver gets mStatus, which changeStatus kept updating while
            // notifications were held back, so it sees the latest status and not the one from
            // before disabling.
            mIUpdateLocation.onChangeStatus(mStatus, statusToString(mStatus));

        }

        @Override
        public void onProviderDisabled(String providerName) {
            isGPSEnabled = false;
            Log.d(TAG, providerName + " - onProviderDisabled");

            // GPS_DISABLED is sent directly instead of through changeStatus, so mStatus keeps the
            // tracking status that is restored on re-enable.
            mIUpdateLocation.onChangeStatus(STATUS_GPS_DISABLED, statusToString(STATUS_GPS_DISABLED));
        }
    };


    private void changeStatus(short status) {
        Log.d(TAG, "From: " + statusToString(mStatus) + " to " + statusToString(status));
        // While GPS is disabled the receiver keeps showing STATUS_GPS_DISABLED, but the new status
        // is still stored below.
        if (isGPSEnabled)
            mIUpdateLocation.onChangeStatus(status, statusToString(status));

        this.mStatus = status;
    }

    /**
     * Maps a status code to its constant's name for logs and callbacks; unknown codes, including
     * the initial 0, come out as their decimal number.
     */
    static String statusToString(short status) {
        String str = null;
        switch (status) {
            case STATUS_BAD_SIGNAL:
                str = "STATUS_BAD_SIGNAL";
                break;
            case STATUS_GOOD_SIGNAL:
                str = "STATUS_GOOD_SIGNAL";
                break;
            case STATUS_WAIT_NORMAL_SPEED:
                str = "STATUS_WAIT_NORMAL_SPEED";
                break;
            case STATUS_WAIT_NORMAL_LOCATION:
                str = "STATUS_WAIT_NORMAL_LOCATION";
                break;
            case STATUS_WAIT_FIRST_LOCATION:
                str = "STATUS_WAIT_FIRST_LOCATION";
                break;
            case STATUS_GPS_DISABLED:
                str = "STATUS_GPS_DISABLED";
                break;
            case STATUS_ACCESS_MOCK_LOCATION:
                str = "STATUS_ACCESS_MOCK_LOCATION";
                break;
            case STATUS_STAND_BY:
                str = "STATUS_STAND_BY";
                break;
            default:
                str = String.valueOf(status);
                break;
        }
        return str;
    }

    private void startMockingLocation() {
        // If registration fails, the run is stopped with a full reset and playback does not start.
        if (registerMockingProvider()) {
            // The Handler binds to the calling thread's Looper, so each route point is pushed from
            // that thread.
            iteratorLocationHandler = new Handler();
            // The position counter and the list are shared by the runner and the timer task; the
            // list starts empty and is filled on the Timer thread before the first post.
            final AtomicInteger position = new AtomicInteger();
            final List<Location> allMockedPositions = new ArrayList<>();
            iteratorLocationRunner = new Runnable() {
                @Override
                public void run() {
                    // Once the route is used up the runner stops rescheduling itself, so playback
                    // ends after the last point without looping.
                    if (position.get() < allMockedPositions.size()) {
                        Log.d("Uploading", "Send Mock Loc at position: " + (position.get() + 1));
                        Location linkedLocation = allMockedPositions.get(position.getAndIncrement());
                        // Each point gets the current wall-clock time, so it reads as a fresh fix
                        // instead of keeping the route's own timestamp.
                        linkedLocation.setTime(System.currentTimeMillis());

                        try {
                            // makeComplete is looked up by reflection; if the lookup or the call
                            // fails, the error is only printed and the point is still pushed.
                            Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                            if (locationJellyBeanFixMethod != null) {
                                locationJellyBeanFixMethod.invoke(linkedLocation);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mLocationManager.setTestProviderLocation(LOCATION_TEST_PROVIDER, linkedLocation);

                        // Self-reposting gives one point every 750 ms; for 40 points, the last is
                        // pushed 39 × 750 = 29 250 ms after the first.
                        iteratorLocationHandler.postDelayed(iteratorLocationRunner, DELAY_TO_NEXT_MOCKING_LOC);
                    }
                }
            };
            mockingTimer = new Timer();
            // The route is loaded on the Timer thread one second after start, keeping the parse
            // off the Handler's thread, and the runner is then posted back to the Handler; a parse
            // failure is rethrown on the Timer thread.
            mockingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        allMockedPositions.addAll(GeoJsonRoute.parsing(mContext, "TEST"));
                        Log.d("MOCK", "Loading " + allMockedPositions.size() + " points");
                        iteratorLocationHandler.post(iteratorLocationRunner);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, 1000);


        } else {
            stop(true);

        }
    }

    public static final int DELAY_TO_NEXT_MOCKING_LOC = 750;
    Handler iteratorLocationHandler = null;
    Runnable iteratorLocationRunner = null;
    Timer mockingTimer = null;

    private boolean registerMockingProvider() {
        boolean result = true;
        try {
            // The TEST provider is added only if the manager does not know it yet, so repeated
            // starts reuse it; it is enabled again on each start.
            if (mLocationManager.getProvider(LOCATION_TEST_PROVIDER) == null) {
                mLocationManager.addTestProvider(LOCATION_TEST_PROVIDER, false, false, false, false, false,
                        false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            }
            mLocationManager.setTestProviderEnabled(LOCATION_TEST_PROVIDER, true);
        } catch (SecurityException e) {
            // Only a SecurityException whose message mentions ACCESS_MOCK_LOCATION is treated as a
            // missing mock-location permission, which reports STATUS_ACCESS_MOCK_LOCATION and
            // returns false; any other SecurityException propagates to the caller of start.
            if (!e.getMessage().contains("ACCESS_MOCK_LOCATION"))
                throw e;
            changeStatus(STATUS_ACCESS_MOCK_LOCATION);
            result = false;
        }
        return result;
    }

    public void stopMockingLocation() {
        // Clears the last pushed test location, then cancels the Timer so a route load that has
        // not run yet never starts, and removes any queued runner post so playback stops.
        mLocationManager.clearTestProviderLocation(LOCATION_TEST_PROVIDER);
        if (mockingTimer != null) {
            mockingTimer.cancel();
            mockingTimer = null;
        }
        if (iteratorLocationHandler != null) {
            // The fields are nulled so a later startMockingLocation builds fresh ones and a second
            // stop skips these steps.
            iteratorLocationHandler.removeCallbacks(iteratorLocationRunner);
            iteratorLocationHandler = null;
            iteratorLocationRunner = null;
        }
    }

}
