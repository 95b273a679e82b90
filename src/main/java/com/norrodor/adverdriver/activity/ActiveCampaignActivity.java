/*
 * Shows one campaign while it is being driven. It fills in the campaign header, starts and binds
 * LocationService with the campaign and a location provider, and draws the service's broadcasts on
 * a Google map as a marker, a following camera and a route split into polylines at stopovers.
 * isActive records whether the service should be running and is kept across recreation; bound
 * records the live connection, and most receiver callbacks ignore updates while it is false. Map
 * drawing does nothing until the async map callback sets mMap. A finished campaign swaps the live
 * panel for a totals panel.
 */
package com.norrodor.adverdriver.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.modal.RequestPhotoActivity;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.entity.UpdateLatLngResponse;
import com.norrodor.adverdriver.helper.ServiceTools;
import com.norrodor.adverdriver.receiver.AbstractLocationServiceReceiver;
import com.norrodor.adverdriver.service.LocationService;
import com.norrodor.adverdriver.service.core.UpdateLocation;
import com.norrodor.adverdriver.service.core.UploadLocationManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class ActiveCampaignActivity extends AbstractActivity {

    /**
     * Set in onCreate from the debuggable flag; startProcess reads it to decide whether to show
     * the provider-choice dialog.
     */
    Boolean IS_DEBUG;
    /**
     * Fixed at true, so updateCamera always builds a tilted, zoomed, bearing-rotated camera; the
     * plain pan branch runs only if this is changed to false.
     */
    final Boolean ENABLE_AUTO_ROTATE_BY_BEARING = true;
    TextView campaignName;
    TextView campaignDateRange;
    TextView campaignCostPerKm;
    TextView traveledCounter, statusLocation;
    TextView earnedCounter;
    TextView speedTV;
    TextView statusConnection;
    LinearLayout errorConnectionLayout;
    /**
     * The button's tag holds "start" or "stop". The click handler reads it to pick an action, and
     * switchStartStopButtonState keeps the tag and the icon in step.
     */
    ImageButton mStartStop;
    /**
     * Last error shown after the service stopped. It is saved in onSaveInstanceState and shown
     * again by onCreate after recreation, and _startProcess clears it.
     */
    String mSaveErrorMessageAfterStopService = null;

    private Campaign mCampaign;

    private GoogleMap mMap = null;
    private Marker marker;
    /**
     * Route segments in drawing order; only the last one is extended, and a new one is started at
     * each stopover point. Only polylines created while mMap was non-null are held.
     */
    private List<Polyline> lines = new ArrayList<>(0);

    /**
     * True from onServiceConnected until a disconnect or the unbind in onStop; the receiver drops
     * most updates while it is false.
     */
    private boolean bound = false;
    /**
     * True while the service should be running. _startProcess sets it, and stopProcess and
     * onServiceDisconnected clear it; onCreate restores it from saved state or from a
     * running-service check.
     */
    private boolean isActive = false;
    /**
     * Built once in onCreate and carries the campaign; each start adds the LOCATION_PROVIDER extra
     * before startService.
     */
    private Intent serviceIntent = null;

    /**
     * Bound with flags 0, so binding alone does not create the service; startService in
     * _startProcess is what launches it.
     */
    ServiceConnection sConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            // The service went away, so the screen resets to its idle state: play icon, start
            // prompt and an empty route. Clearing bound also makes the receiver ignore later
            // updates.
            isActive = false;
            bound = false;
            switchStartStopButtonState("start");
            statusLocation.setText("Нажмите иконку \"Play\" для старта");
            clearPolylines();
        }
    };


    /**
     * Most recent fix. It lets the map jump to the driver when onMapReady fires, when onStart
     * runs, and after recreation through the saved state.
     */
    Location lastLocation = null;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts reach this activity only
     * while it is visible.
     */
    AbstractLocationServiceReceiver receiver = new AbstractLocationServiceReceiver() {
        @Override
        protected void onReceiveAppendRoutePoints(ArrayList<RoutePoint> route) {
            // Points that arrive before the connection is made are dropped; onReceiveCurrentState
            // later redraws the whole route.
            if (!bound) {
                return;
            }
            submitLatLngArray(route);
        }

        @Override
        protected void onReceiveUpdateSession(Session session, Campaign campaign, UpdateLatLngResponse responseUploading) {
            if (!bound) {
                return;
            }

            // An update for a different campaign id closes the screen with a toast. Otherwise the
            // error panel is hidden, the counters and the per-km cost from the upload response are
            // refreshed, and mCampaign is replaced so later saves and the finish panel use server
            // data.
            if (campaign.id != mCampaign.id) {
                toast("Произошла ошибка, вы не можете выполнять эту кампанию, так как выполняется другая. Извините. ");
                finish();
            } else {
                errorConnectionLayout.setVisibility(View.GONE);
                updateSessionControls(session);
                // %.0f rounds to whole units, e.g. a cost of 12.6 shows as "13".
                campaignCostPerKm.setText(String.format("%.0f", responseUploading.cost));
                mCampaign = campaign;
            }
        }

        @Override
        protected void onReceiveLocationStatus(int locationStatus) {
            if (!bound) {
                return;
            }

            String statusStr = null;
            // Code 0 is the idle state before any run. Each known status code maps to a prompt,
            // and any other value throws IllegalStateException.
            switch (locationStatus) {
                case 0:
                    statusStr = "Нажмите иконку \"Play\" для старта";
                    break;
                case UpdateLocation.STATUS_GPS_DISABLED:
                    statusStr = "Для продолжения включите GPS";
                    break;
                case UpdateLocation.STATUS_WAIT_FIRST_LOCATION:
                    statusStr = "Ожидаем первичное местоложение";
                    break;
                case UpdateLocation.STATUS_WAIT_NORMAL_LOCATION:
                    statusStr = "Ожидаем хороший сигнал со спутником";
                    break;
                case UpdateLocation.STATUS_WAIT_NORMAL_SPEED:
                    statusStr = "Для начала работы необходимо набрать > 20км/час";
                    break;
                case UpdateLocation.STATUS_GOOD_SIGNAL:
                    statusStr = "Хороший сигнал со спутником";
                    break;
                case UpdateLocation.STATUS_BAD_SIGNAL:
                    statusStr = "Плохой сигнал со спутником";
                    break;
                case UpdateLocation.STATUS_ACCESS_MOCK_LOCATION:
                    statusStr = "Нет разрешения на фиктивное местоположения";
                    break;
                case UpdateLocation.STATUS_STAND_BY:
                    statusStr = "Вы находитесь не в движении";
                    break;
                default:
                    throw new IllegalStateException("locationStatus: " + locationStatus + " - unknown value");
            }

            statusLocation.setText(statusStr);
        }

        @Override
        protected void onReceiveLocation(Location location, boolean ignoreRouting) {
            if (!bound) {
                return;
            }
            // Stored even when the map is not ready, since updateLocation skips the camera and
            // marker while mMap is null but still updates the speed.
            lastLocation = location;
            updateLocation(location);
        }

        @Override
        protected void onReceiveCurrentState(Session session, Campaign campaign, ArrayList<Location> locationPoints, ArrayList<RoutePoint> routePoints, int locationStatus) {
            // Not gated on bound. It redraws the full route from routePoints, clearing first so
            // points are not drawn twice. The status text goes through onReceiveLocationStatus,
            // which does check bound, so that text changes only once connected.
            errorConnectionLayout.setVisibility(View.GONE);
            updateSessionControls(session);
            clearPolylines();
            submitLatLngArray(routePoints);
            onReceiveLocationStatus(locationStatus);
        }

        @Override
        protected void onReceiveError(int errorCode, String errorMsg, int causeSuspended) {
            errorConnectionLayout.setVisibility(View.VISIBLE);
            // The spinner appears only for API and IO suspensions. IO shows a fixed reconnect
            // message and finished switches to the totals panel. Every other cause shows the
            // message, prefixed for session-creation errors or replaced for a bad session, and
            // saves it for recreation.
            boolean visibleProgress = causeSuspended == UploadLocationManager.SUSPENDED_STATUS_API_EXCEPTION ||
                    causeSuspended == UploadLocationManager.SUSPENDED_STATUS_IO_EXCEPTION;


            findViewById(R.id.progressBar2).setVisibility(visibleProgress ? View.VISIBLE : View.GONE);

            if (causeSuspended == UploadLocationManager.SUSPENDED_STATUS_IO_EXCEPTION) {
                errorMsg = "Попытка возобновления соединения";
                statusConnection.setText(errorMsg);
            } else if (causeSuspended == UploadLocationManager.SUSPENDED_STATUS_IS_FINISHED) {
                // The status is set locally before switchToFinishState, which reads traveled and
                // earned from mCampaign.
                mCampaign.status = "finished";
                switchToFinishState();
            } else {

                if (causeSuspended == UploadLocationManager.SUSPENDED_ERROR_CREATE_SESSION) {
                    errorMsg = "Создание сессии заврешилось с ошибкой: " + "\r\n" + errorMsg;
                } else if (causeSuspended == UploadLocationManager.SUSPENDED_STATUS_BAD_SESSION) {
                    errorMsg = "Текущая сессия была завершена сервером из-за долгого простоя";
                }

                statusConnection.setText(errorMsg);
                mSaveErrorMessageAfterStopService = errorMsg;
            }
        }
    };

    /**
     * Applies fonts and looks up the views. It must run after setContentView and before
     * setCampaign, which writes into campaignName, campaignCostPerKm and campaignDateRange.
     */
    public void setupControls() {
        changeTypeface(new int[]{
                R.id.campaignName, R.id.campaignDateRange,
                R.id.statusLocation,
                R.id.statusConnection
        }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        changeTypeface(new int[]{
                R.id.countKiloMeter, R.id.countPoint,
                R.id.costPerKilometer
        }, AdverDriverApplication.Fonts.Exo2_0.REGULAR);

        changeTypeface(new int[]{
                R.id.textView7, R.id.textView8, R.id.textView9,
        }, AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);

        changeTypeface(new int[]{
                R.id.speedTV
        }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);


        changeTypeface(new int[]{
                R.id.finishNotice
        }, AdverDriverApplication.Fonts.Exo2_0.REGULAR);


        changeTypeface(new int[]{
                R.id.totalPoints, R.id.totalPointsTV,
                R.id.totalTraveled, R.id.totalTraveledTV,
        }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        campaignName = (TextView) findViewById(R.id.campaignName);
        campaignDateRange = (TextView) findViewById(R.id.campaignDateRange);
        campaignCostPerKm = (TextView) findViewById(R.id.costPerKilometer);
        traveledCounter = (TextView) findViewById(R.id.countKiloMeter);
        earnedCounter = (TextView) findViewById(R.id.countPoint);
        statusLocation = (TextView) findViewById(R.id.statusLocation);
        errorConnectionLayout = (LinearLayout) findViewById(R.id.errorConnection);
        statusConnection = (TextView) findViewById(R.id.statusConnection);
        speedTV = (TextView) findViewById(R.id.speedTV);

        mStartStop = (ImageButton) findViewById(R.id.startStopBtn);
        mStartStop.setTag("start");
        mStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "start" tag switches the icon to stop at once and calls startProcess.
                // Otherwise a confirm dialog appears: its positive button restores the play icon
                // and calls stopProcess, which closes the activity, and its negative button does
                // nothing.
                if (v.getTag().toString().equals("start")) {
                    switchStartStopButtonState("stop");
                    startProcess();
                } else {
                    alert("Вы уверены, что желаете завершить текущую сессию ?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchStartStopButtonState("start");
                            stopProcess();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, false);
                }
            }
        });

        // Totals views for the finish panel, read by switchToFinishState.
        mTotalPoints = (TextView) findViewById(R.id.totalPoints);
        mTotalTraveled = (TextView) findViewById(R.id.totalTraveled);

    }

    TextView mTotalPoints;
    TextView mTotalTraveled;


    /**
     * Any string other than "stop" or "start" leaves the button unchanged.
     */
    public void switchStartStopButtonState(String state) {
        if (state.equals("stop")) {
            mStartStop.setTag("stop");
            mStartStop.setImageResource(R.drawable.ic_action_stop);
        } else if (state.equals("start")) {
            mStartStop.setTag("start");
            mStartStop.setImageResource(R.drawable.ic_action_play);
        }
    }

    /**
     * The map arrives asynchronously. Until onMapReady runs, mMap is null, so route points
     * received in the meantime are not drawn because createPolyline adds nothing. Once ready, the
     * camera and marker jump to lastLocation if one is known.
     */
    public void setupMap() {
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Turns off the built-in location dot, zoom buttons and compass, since the
                // activity draws its own marker and rotates the camera itself.
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                if (lastLocation != null) {
                    updateLocation(lastLocation);
                }
            }
        });
    }

    /**
     * Returns the "campaign" parcelable extra, or null if absent, which onCreate rejects with an
     * exception.
     */
    static Campaign getCampaignFromIntent(Intent intent) {
        return intent.getParcelableExtra("campaign");
    }


    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses the photo screen if it is already on top instead of stacking
     * another copy; the screen is given the driver campaign id.
     */
    public void goToSenderPhotoModalActivity() {
        Intent intent = new Intent(this, RequestPhotoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("driver_campaign_id", mCampaign.driver_campaign_id);
        startActivity(intent);
    }

    /**
     * Opens the photo request screen when wait_photo is 1, then fills the header; the cost is
     * rounded to whole units as in the session update.
     */
    public void setCampaign(Campaign newCampaign) {
        mCampaign = newCampaign;

        if (mCampaign.wait_photo == 1) {
            goToSenderPhotoModalActivity();
        }

        campaignName.setText(mCampaign.name);
        campaignCostPerKm.setText(String.format("%.0f", mCampaign.cost_per_unit_base));
        campaignDateRange.setText(mCampaign.getStartDateFormatted() + " - " + mCampaign.getEndDateFormatted());
    }

    /**
     * Reads mCampaign, so it must run after setCampaign; the provider extra is added later by
     * _startProcess.
     */
    public void createServiceIntent() {
        serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.norrodor.adverdriver.service.LocationService");
        serviceIntent.putExtra("campaign", mCampaign);
    }

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        // Only a debuggable build may offer the mock provider.
        IS_DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        setContentView(R.layout.active_campaign_new);
        setTitle("Активная РК");
        setupControls();

        Campaign campaign;
        // After recreation the saved campaign is used instead of the intent's, because session
        // updates and a finish error may have replaced or changed mCampaign since launch.
        if (saveInstanse != null) {
            campaign = saveInstanse.getParcelable("campaign");
            lastLocation = saveInstanse.getParcelable("lastLocation");
            mSaveErrorMessageAfterStopService = saveInstanse.getString("mSaveErrorMessageAfterStopService");
        } else {
            campaign = getCampaignFromIntent(getIntent());
        }

        if (campaign == null)
            throw new IllegalStateException("campaign is null");

        setCampaign(campaign);

        createServiceIntent();


        // A campaign that is not done gets the live panel and a map. A done campaign shows the
        // totals panel with no map, and lastLocation is dropped so onStart does not replay an old
        // fix.
        if (!campaign.isDone()) {
            findViewById(R.id.finishContainer).setVisibility(View.GONE);
            setupMap();


        } else {
            switchToFinishState();
            lastLocation = null;
        }

        // restore current states
        if (saveInstanse != null) {
            // Restores isActive from saved state; defaults to false when the key is absent.
            isActive = saveInstanse.getBoolean("isActive", false);
        }
        // Unless the activity has not been shut down properly by the system, try to find out whether its service is running.
        if (!isActive && ServiceTools.isServiceRunning(LocationService.class, getApplicationContext())) {
            // if yes -> set "isRunning" to true and change UI
            isActive = true;
        }

        // A running session shows the stop icon, so the next tap asks for confirmation instead of
        // starting again.
        if (isActive) {
            switchStartStopButtonState("stop");
        }


        // A saved error is shown without the spinner, since no reconnect is in progress.
        if (mSaveErrorMessageAfterStopService != null) {
            errorConnectionLayout.setVisibility(View.VISIBLE);
            View v = errorConnectionLayout.findViewById(R.id.progressBar2);
            v.setVisibility(View.GONE);
            statusConnection.setText(mSaveErrorMessageAfterStopService);
        }
    }

    /**
     * Does nothing while already active, so repeated taps do not start the service twice.
     */
    protected void startProcess() {
        if (!isActive) {
            // In a debuggable build the user picks between a real and a mock provider; a release
            // build always takes GPS. The dialog cannot be cancelled, so one of the two must be chosen.
            if (IS_DEBUG) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Select GPS PROVIDER");

                builder
                        .setPositiveButton("GPS (REAL DATA)", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                _startProcess("gps");
                            }
                        })
                        .setNegativeButton("MOCKING (TEST DATA)", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                _startProcess("TEST");
                            }
                        })
                        .setCancelable(false);

                builder.show();
            } else {

                _startProcess("gps");
            }
        }
    }

    /**
     * Marks the session active and clears any old error. It starts the service so it outlives this
     * activity, then binds so bound becomes true and broadcasts are handled.
     */
    protected void _startProcess(String provider) {
        isActive = true;

        serviceIntent.putExtra("LOCATION_PROVIDER", provider);
        errorConnectionLayout.setVisibility(View.GONE);
        mSaveErrorMessageAfterStopService = null;
        startService(serviceIntent);
        bindService(serviceIntent, sConn, 0);
    }

    /**
     * Unbinds before stopping the service, then closes the activity; when not active, nothing
     * happens.
     */
    protected void stopProcess() {

        if (isActive) {
            isActive = false;
            unbindService(sConn);
            stopService(serviceIntent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isActive", isActive);
        outState.putParcelable("campaign", mCampaign);
        outState.putParcelable("lastLocation", lastLocation);
        outState.putString("mSaveErrorMessageAfterStopService", mSaveErrorMessageAfterStopService);
        super.onSaveInstanceState(outState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass builds the menu; this screen hides only its refresh action.
        boolean bRez = super.onCreateOptionsMenu(menu);
        hideActionElement(menu, R.id.action_refresh);
        return bRez;
    }


    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
    }


    @Override
    protected void onStart() {
        // Keeps the screen on while visible, starts listening for broadcasts and replays the last
        // fix. If a session is active it rebinds, undoing the unbind done in onStop.
        super.onStart();
        setKeepScreenOn();
        receiver.register(this);
        if (lastLocation != null) {
            updateLocation(lastLocation);
        }
        if (isActive) {
            bindService(serviceIntent, sConn, 0);
        }
    }

    @Override
    protected void onStop() {
        // Unbinds only if bound and resets bound. The service keeps running because it was started
        // with startService, not just bound.
        super.onStop();
        setKeepScreenOff();
        receiver.unregister(this);
        if (isActive) {
            if (bound) {
                unbindService(sConn);
                bound = false;
            }
        }
    }

    /**
     * Distance uses one decimal and points none, e.g. traveled 3.14 shows "3.1" and earned 7.6
     * shows "8".
     */
    protected void updateSessionControls(Session session) {
        traveledCounter.setText(String.format("%.1f", session.traveled));
        earnedCounter.setText(String.format("%.0f", session.earned));
    }

    /**
     * Speed arrives in m/s and is multiplied by 3.6 for km/h, e.g. 10 m/s shows "36 км/час".
     */
    protected void updateLocation(Location location) {
        updateCamera(location);
        updateMarkerPosition(location);
        speedTV.setText(String.format("%.0f км/час", location.getSpeed() * 3.6));
    }


    /**
     * The marker is created lazily on the first call made with a ready map. While mMap is null it
     * stays null, so a later call creates it.
     */
    public void updateMarkerPosition(Location position) {
        LatLng latLngPosition = new LatLng(position.getLatitude(), position.getLongitude());
        if (marker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLngPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bmznk));

            if (mMap != null) {
                marker = mMap.addMarker(markerOptions);
            }
        } else {
            marker.setPosition(latLngPosition);
        }
    }

    /**
     * Passes null when the fix has no bearing, so the camera is built without a bearing.
     */
    public void updateCamera(Location toLocation) {
        Float bearing;
        if (toLocation.hasBearing()) {
            bearing = toLocation.getBearing();
        } else {
            bearing = null;
        }
        updateCamera(toLocation.getLatitude(), toLocation.getLongitude(), bearing);
    }

    /**
     * moveCamera jumps without animation to zoom 18 and a 65.5 degree tilt, rotated to the bearing
     * when one is given.
     */
    public void updateCamera(double latitude, double longitude, Float bearing) {
        if (mMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);

            if (ENABLE_AUTO_ROTATE_BY_BEARING) {
                CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder()
                        .target(latLng)
                        .tilt(65.5f)
                        .zoom(18);

                if (bearing != null) {
                    cameraPositionBuilder.bearing(bearing);
                }
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition
                        (cameraPositionBuilder.build()));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    /**
     * Points are added in list order, and each stopover point starts a new segment.
     */
    protected void submitLatLngArray(ArrayList<RoutePoint> routePoints) {
        for (RoutePoint routePoint : routePoints) {
            submitLatLng(routePoint);
        }
    }

    protected void submitLatLng(RoutePoint point) {
        // A stopover value above zero marks the point as the start of a new segment.
        submitLatLng(new LatLng(point.latitude, point.longitude), point.stopover > 0);
    }

    protected void submitLatLng(LatLng latLng, boolean stopover) {
        // The new polyline is created before adding, so the stopover point becomes the first point
        // of a new segment and no line joins it to the previous one.
        if (stopover) createPolyline();

        Polyline polyline = lastPolyline();
        // no polyline while the map is not ready yet
        if (polyline == null) {
            return;
        }
        // The point list is read, extended and written back with setPoints so the new point
        // reaches the map.
        List<LatLng> points = polyline.getPoints();
        points.add(latLng);
        polyline.setPoints(points);
    }

    protected Polyline lastPolyline() {
        // Creates the first polyline lazily. The result is null only when mMap is null, because
        // createPolyline then adds nothing.
        if (lines.size() == 0) {
            createPolyline();
        }
        if (lines.size() == 0) {
            return null;
        }
        return lines.get(lines.size() - 1);
    }

    protected void createPolyline() {
        if (mMap != null) {
            PolylineOptions polylineOptions = new PolylineOptions();
            // 18 pixels wide in the polylineColor resource; nothing is created until the map is
            // ready.
            polylineOptions.width(18).color(getResources().getColor(R.color.polylineColor));
            lines.add(mMap.addPolyline(polylineOptions));
        }
    }

    protected void clearPolylines() {
        // Removes every segment from the map and forgets it, so the next point starts a fresh
        // polyline.
        if (lines.size() > 0) {
            for (Polyline polyline : lines) {
                polyline.remove();
            }
            lines.clear();
        }
    }

    public void clearMarker() {
        // Removes the marker and nulls it, so the next updateMarkerPosition creates a new one.
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }


    public void switchToFinishState() {
        // Shows totals from mCampaign and hides the live panel and the start/stop button, removing
        // its listener. The sessions button opens the session list for this driver campaign and
        // closes this screen.
        mTotalTraveled.setText(Campaign.distanceFormatter(mCampaign.traveled, false));
        mTotalPoints.setText(Campaign.pointFormatter(mCampaign.earned, false));
        findViewById(R.id.finishContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.activeContainer).setVisibility(View.GONE);
        mStartStop.setOnClickListener(null);
        mStartStop.setVisibility(View.GONE);
        findViewById(R.id.goToSessions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SessionListActivity.class);
                intent.putExtra("driver_campaign_id", mCampaign.driver_campaign_id);
                startActivity(intent);
                finish();
            }
        });
    }


}
