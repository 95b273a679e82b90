/*
 * Runs end-to-end Robolectric tests of driving an active campaign against the test server that
 * AppTestCase provides. A driver registers, accepts a campaign and has the moderator set it
 * active, then starts LocationService from the driving screen. The tests check the route line, the
 * counters, the session history, photo requests and the stops the server forces. The helpers share
 * three fields: activeCampaignDetails sets dcId, myCampaignDetails keeps the details controller,
 * and startDriving fills the service controller that stopDriving or the @After method ends, so
 * startDriving must follow myCampaignDetails. The nested shadow makes test location providers
 * behave like real ones.
 */
package com.norrodor.adverdriver;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.norrodor.adverdriver.activity.AbstractActivity;
import com.norrodor.adverdriver.activity.ActiveCampaignActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.SessionListActivity;
import com.norrodor.adverdriver.activity.fragment.MyCampaignListFragment;
import com.norrodor.adverdriver.activity.ShowSessionActivity;
import com.norrodor.adverdriver.activity.modal.RequestPhotoActivity;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.service.LocationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13 and 15: driving an active campaign, its sessions, and the photo report. */
@Config(shadows = DrivingTest.TestProviderLocationManager.class)
public class DrivingTest extends AppTestCase {

    /**
     * Every test registers or signs in with this phone, and activeCampaignDetails looks up the
     * user's id by it.
     */
    static final String PHONE = "+79005550101";

    private ServiceController<LocationService> location;
    /**
     * Built by myCampaignDetails and paused and stopped by startDriving, so tests restart it to
     * come back to the details screen.
     */
    private ActivityController<DetailCampaignActivity> details;
    /**
     * Id of the user's first driver campaign; the session, status and photo calls to the server
     * all go through it.
     */
    private long dcId;

    /** Android ends the service with the test; its finish-Session is let reach the server before the next test resets it. */
    @After
    public void stopLocationService() {
        // The flag is static, so it is cleared here or a denied permission would carry over into
        // every later test.
        TestProviderLocationManager.mockLocationDenied = false;
        if (location == null)
            return;
        // Destroying the service makes it finish its session, so the wait below keeps unfinished
        // requests from crossing into the next test.
        location.destroy();
        waitFor("the sessions to end", () -> server.sessions(dcId).stream().allMatch(s -> s.has("end_time")));
    }

    @Test
    public void aDriverDrivesAnActiveCampaignWithGpsAndTheServerCountsTheSession() throws Exception {
        // Button 0 means a release build, so GPS is taken without a provider dialog.
        final ActiveCampaignActivity drive = startDriving(activeCampaignDetails(register(PHONE)), 0);
        waitFor("the first fix to be awaited", () -> text(drive, R.id.statusLocation).equals("Ожидаем первичное местоложение"));
        // Starting the service alone opens one session on the server, before any fix arrives.
        assertEquals(1, server.sessions(dcId).size());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Three fixes one second apart at 55.75, 55.76 and 55.77 latitude; two steps of 0.01
        // degree are about 1.1 km each, which is why traveled must exceed 2 km.
        for (int i = 0; i < 3; i++)
            shadowOf(manager).simulateLocation(fix(55.75 + 0.01 * i, 37.61, i));
        final GoogleMap map = map(drive);
        waitFor("three points on the route line", () -> routePoints(map) == 3);
        JsonObject session = server.sessions(dcId).get(0);
        // The screen shows the server's distance to one decimal, so waiting for a match means the
        // server's counters have reached the screen.
        waitFor("the server's counters", () -> text(drive, R.id.countKiloMeter).equals(String.format("%.1f", session.get("traveled").getAsFloat())));
        assertTrue(session.get("traveled").getAsDouble() > 2);
        assertEquals(String.format("%.0f", session.get("earned").getAsFloat()), text(drive, R.id.countPoint));
        assertEquals("3", text(drive, R.id.costPerKilometer));
        assertEquals("Хороший сигнал со спутником", text(drive, R.id.statusLocation));
        // The marker sits on the last fix, 55.77, not the first.
        assertEquals(new LatLng(55.77, 37.61), map.getMarkers().get(0).getPosition());

        // back on the details while driving: the campaign the service reports is the one the screen goes on with
        details.restart().start().resume();
        String traveled = text(details.get(), R.id.traveledLabel);
        shadowOf(manager).simulateLocation(fix(55.78, 37.61, 3));
        waitFor("the details' new distance", () -> !text(details.get(), R.id.traveledLabel).equals(traveled));
        details.get().findViewById(R.id.goToActiveCampaignActivity).performClick();
        // The intent the details start for the driving screen carries the campaign, and its
        // distance must equal the label the details show.
        Campaign opened = nextStarted().getParcelableExtra("campaign");
        assertEquals(text(details.get(), R.id.traveledLabel), Campaign.distanceFormatter(opened.traveled));

        stopDriving(drive);
        waitFor("the session to end on the server", () -> server.sessions(dcId).get(0).has("end_time"));
    }

    @Test
    public void theSessionHistoryAndARouteComeFromTheServer() throws Exception {
        CampaignTabActivity tabs = register(PHONE);
        // In a debug build the dialog asks for a provider; the negative button picks the one that
        // yields route points with no simulated fix.
        ActiveCampaignActivity first = startDriving(activeCampaignDetails(tabs), AlertDialog.BUTTON_NEGATIVE);
        final GoogleMap firstMap = map(first);
        waitFor("a point of the test route", () -> routePoints(firstMap) >= 1);
        stopDriving(first);
        // A second drive from the same details opens a second session on the server.
        details.restart().start().resume();
        ActiveCampaignActivity drive = startDriving(details.get(), AlertDialog.BUTTON_NEGATIVE);
        final GoogleMap map = map(drive);
        waitFor("three points of the test route", () -> routePoints(map) >= 3);
        // Kept to compare with the route the session screen later draws for this second session.
        int drawn = routePoints(map);
        stopDriving(drive);
        waitFor("both sessions to end on the server", () -> server.sessions(dcId).stream().allMatch(s -> s.has("end_time")));
        List<JsonObject> sessions = server.sessions(dcId);

        // a new sign-in empties the local tables, so the history is read from the server
        DetailCampaignActivity details = myCampaignDetails((CampaignTabActivity) signIn(PHONE));
        details.findViewById(R.id.openSessions).performClick();
        SessionListActivity list = follow(details, SessionListActivity.class);
        follow(list);
        // Newest first: the second session is numbered #2 and listed above the first, each
        // followed by its server id.
        List<String> numbered = Arrays.asList("#2(" + sessions.get(1).get("id") + ")", "#1(" + sessions.get(0).get("id") + ")");
        assertEquals(numbered, sessionNumbers(list));
        // Relaunching with the same intent must show the same rows from what the first load
        // stored.
        list = launch(SessionListActivity.class, list.getIntent());
        assertEquals("from the store", numbered, sessionNumbers(list));
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        follow(list);
        assertEquals("after a refresh", numbered, sessionNumbers(list));

        ListView rows = (ListView) list.findViewById(R.id.listView);
        shadowOf(rows).populateItems();
        // Row 0 is the newest session, which is why it is compared with sessions.get(1).
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShowSessionActivity show = follow(list, ShowSessionActivity.class);
        follow(show);
        JsonObject session = sessions.get(1);
        assertEquals(String.format("%.1f", session.get("traveled").getAsFloat()), text(show, R.id.sessionTraveled));
        assertEquals(String.format("%.0f", session.get("earned").getAsFloat()), text(show, R.id.sessionEarned));
        // The route drawn while driving and the route the session screen loads have the same
        // number of points.
        assertEquals(drawn, routePoints(map(show)));
    }

    @Test
    public void aPhotoAskedForByTheModeratorIsTakenUploadedAndSent() throws Exception {
        final ActiveCampaignActivity drive = startDriving(activeCampaignDetails(register(PHONE)), AlertDialog.BUTTON_NEGATIVE);
        final GoogleMap map = map(drive);
        waitFor("a point of the test route", () -> routePoints(map) >= 1);
        // The server's photo request makes the app start RequestPhotoActivity, taken below as the
        // next started intent.
        server.requestPhoto(dcId);
        Intent asked = nextStarted();
        assertEquals(RequestPhotoActivity.class.getName(), asked.getComponent().getClassName());
        ActivityController<RequestPhotoActivity> window = Robolectric.buildActivity(RequestPhotoActivity.class, asked).setup();
        RequestPhotoActivity request = window.get();
        // While the photo is pending the driving screen shows the connection error, and this
        // clears only once the photo is sent.
        assertEquals(View.VISIBLE, drive.findViewById(R.id.errorConnection).getVisibility());

        request.findViewById(R.id.senderPhoto).performClick();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file; copying a picture there does what a camera app
        // would do.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(photoFile("shot.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        request = window.recreate().get(); // the system recreates the window while the camera is in front
        // The result reaches the recreated window, so the output path must survive recreation.
        shadowOf(request).receiveResult(camera, RequestPhotoActivity.RESULT_OK, null);
        // The upload runs in a service the window starts, which Robolectric only runs when asked.
        runStartedService();
        waitFor("the photo to be sent", request::isFinishing);
        assertEquals("Фотография успешно отправлена", ShadowToast.getTextOfLatestToast());
        // After the photo is sent the request is cleared, and the last chat message carries
        // exactly one attachment.
        assertFalse(server.isPhotoRequested(dcId));
        List<JsonObject> chat = server.messages(dcId);
        assertEquals(1, chat.get(chat.size() - 1).getAsJsonArray("attached").size());
        waitFor("points to be taken again", () -> drive.findViewById(R.id.errorConnection).getVisibility() == View.GONE);
    }

    @Test
    public void aSessionTheServerClosedStopsTheService() throws Exception {
        final ActiveCampaignActivity drive = startDriving(activeCampaignDetails(register(PHONE)), AlertDialog.BUTTON_NEGATIVE);
        final GoogleMap map = map(drive);
        waitFor("a point of the test route", () -> routePoints(map) >= 1);
        // the moderator pauses and resumes the campaign: the server ends the open session
        server.setDriverCampaignStatus(dcId, "accept", null);
        server.setDriverCampaignStatus(dcId, "active", null);
        // When the server has closed the open session, the service stops itself instead of going
        // on.
        waitFor("the service to stop", () -> shadowOf(location.get()).isStoppedBySelf());
        // The screen reports that the server ended the session for long idling.
        assertEquals("Текущая сессия была завершена сервером из-за долгого простоя", text(drive, R.id.statusConnection));
    }

    @Test
    public void aCampaignNoLongerActiveStopsTheService() throws Exception {
        final ActiveCampaignActivity drive = startDriving(activeCampaignDetails(register(PHONE)), AlertDialog.BUTTON_NEGATIVE);
        final GoogleMap map = map(drive);
        waitFor("a point of the test route", () -> routePoints(map) >= 1);
        // The campaign is cancelled with a reason, which the details screen must show later.
        server.setDriverCampaignStatus(dcId, "cancel", "Нет наклейки");
        waitFor("the service to stop", () -> shadowOf(location.get()).isStoppedBySelf());
        // The service reports the server's error code 12 for an inactive campaign and stops.
        assertEquals("[CODE: 12] Кампания не активна", text(drive, R.id.statusConnection));

        // the status that came with the error is stored: back on the details, the campaign shows as cancelled
        drive.finish();
        // The details reload the status that came with the error, so the cancel reason shows
        // without a refresh.
        details.restart().start().resume();
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.cancelReasonLayout).getVisibility());
        assertEquals("Нет наклейки", text(details.get(), R.id.cancelReasonLabel));
    }

    @Test
    public void theTestRouteWithoutMockLocationPermissionIsReportedAndTheServiceGoesOn() throws Exception {
        // With this flag set, enabling the test provider throws SecurityException, as on a device
        // without mock-location permission.
        TestProviderLocationManager.mockLocationDenied = true;
        final ActiveCampaignActivity drive = startDriving(activeCampaignDetails(register(PHONE)), AlertDialog.BUTTON_NEGATIVE);
        waitFor("the missing permission to be shown", () -> text(drive, R.id.statusLocation).equals("Нет разрешения на фиктивное местоположения"));
        // The session still opened and the service keeps running; only the status line reports the
        // missing permission.
        assertEquals(1, server.sessions(dcId).size());
        assertFalse(shadowOf(location.get()).isStoppedBySelf());
    }

    // ------------------------------------------------------------------ helpers

    /** Accepts the first new campaign on its details; the moderator then sets it active. */
    private DetailCampaignActivity activeCampaignDetails(CampaignTabActivity tabs) {
        // Accepting happens on the details of the first new campaign, which leaves the user with
        // one driver campaign.
        acceptFirstNewCampaign(tabs);
        // Takes the first id, relying on the accept above having made the only one.
        dcId = server.driverCampaignIds(server.userIdByPhone(PHONE)).get(0);
        // The moderator's step that makes the campaign drivable.
        server.setDriverCampaignStatus(dcId, "active", null);
        return myCampaignDetails(tabs);
    }

    /** Refreshes My campaigns and opens the details of its (one) campaign, kept to return to. */
    private DetailCampaignActivity myCampaignDetails(CampaignTabActivity tabs) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // The second page of the pager holds My campaigns.
        final ListView mine = fragment(tabs, MyCampaignListFragment.class).getListView();
        shadowOf(tabs).clickMenuItem(R.id.action_refresh);
        // Waits for the refresh to list exactly one campaign and for it to be active, since the
        // server status was changed just before.
        waitFor("the active campaign in My campaigns", () -> mine.getCount() == 1 && ((Campaign) mine.getItemAtPosition(0)).isActive());
        // No row view is needed; the click with position 0 opens the details intent.
        mine.performItemClick(null, 0, 0);
        Intent open = nextStarted();
        assertEquals(DetailCampaignActivity.class.getName(), open.getComponent().getClassName());
        // Stored in the field so later steps can pause, stop and restart this same screen.
        details = Robolectric.buildActivity(DetailCampaignActivity.class, open).setup();
        return details.get();
    }

    /**
     * Opens the driving screen, starts it and runs LocationService as Android does. A debug build asks for the
     * provider, which the dialog button picks; a release build (providerButton 0) takes GPS with no question.
     */
    private ActiveCampaignActivity startDriving(DetailCampaignActivity details, int providerButton) {
        ApplicationInfo build = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The app checks FLAG_DEBUGGABLE to decide whether to ask for a provider, so it is set or
        // cleared to match providerButton.
        build.flags = providerButton != 0 ? build.flags | ApplicationInfo.FLAG_DEBUGGABLE : build.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        details.findViewById(R.id.goToActiveCampaignActivity).performClick();
        ActiveCampaignActivity drive = follow(details, ActiveCampaignActivity.class);
        // The details are covered by the driving screen, so they are paused and stopped as Android
        // would do.
        this.details.pause().stop();
        // Clears earlier dialogs so getLatestAlertDialog sees only one raised by the start button,
        // or none in a release build.
        ShadowAlertDialog.reset();
        drive.findViewById(R.id.startStopBtn).performClick();
        if (providerButton != 0)
            ShadowAlertDialog.getLatestAlertDialog().getButton(providerButton).performClick();
        else
            assertNull("a release build asks for no provider", ShadowAlertDialog.getLatestAlertDialog());
        // Runs the work posted by the click, so the service start and bind are recorded before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started = app.getNextStartedService();
        app.getNextStartedService(); // bindService is recorded as well
        // Robolectric records the start but runs nothing, so the service is created, given start
        // id 1 and bound as the activity would bind it.
        location = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).bind();
        return drive;
    }

    /** Stops with confirmation: the screen closes and Android ends the service it no longer holds. */
    private void stopDriving(ActiveCampaignActivity drive) {
        drive.findViewById(R.id.startStopBtn).performClick();
        // Confirms the stop in the dialog the button raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drive.isFinishing());
        // The screen asked Android to stop LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Unbind and destroy run the service's shutdown; the field is cleared so the @After method
        // skips it.
        location.unbind().destroy();
        location = null;
    }

    /** Each row's "#number(session id)", as the list shows it. */
    private static List<String> sessionNumbers(SessionListActivity list) {
        List<String> numbers = new ArrayList<>();
        for (String row : rows(list, R.id.listView, R.id.date))
            numbers.add(row.substring(0, row.indexOf(' ')));
        return numbers;
    }

    private static GoogleMap map(AbstractActivity activity) {
        // A one-slot array lets the anonymous callback hand back the map.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync may call back later, so the helper waits for the map before returning it.
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static int routePoints(GoogleMap map) {
        int n = 0;
        // Sums points over all polylines, so a route drawn in several pieces still counts whole.
        for (Polyline line : map.getPolylines())
            n += line.getPoints().size();
        return n;
    }

    /** The n-th of GPS fixes taken a second apart, at 54 km/h. */
    private static Location fix(double lat, double lng, int n) {
        // Fix n is dated n seconds after now on both clocks, and the speed of 15 m/s gives 54
        // km/h.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis() + 1000L * n);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 1000000000L * n);
        l.setSpeed(15);
        l.setAccuracy(5);
        return l;
    }

    /**
     * The host's LocationManager with the test providers a device has (Robolectric's has none):
     * a test provider is a provider like any other, and a location set on it reaches its listeners.
     */
    @Implements(LocationManager.class)
    public static class TestProviderLocationManager extends ShadowLocationManager {
        /** A device where this app may not mock locations. */
        static boolean mockLocationDenied;

        /**
         * Registering the properties is what makes the provider exist in the shadow, so listeners
         * can be attached to it.
         */
        @Implementation
        protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int power, int accuracy) {
            setProviderProperties(name, new ProviderProperties(requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
                    supportsAltitude, supportsSpeed, supportsBearing, power, accuracy));
        }

        /**
         * Throws the permission error when mockLocationDenied is set; otherwise enables the
         * provider like a real one.
         */
        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            if (mockLocationDenied)
                throw new SecurityException("Requires ACCESS_MOCK_LOCATION secure setting");
            setProviderEnabled(provider, enabled);
        }

        /**
         * Hands the location to the shadow's simulateLocation, which delivers it to the provider's
         * listeners.
         */
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            simulateLocation(provider, location);
        }

        /**
         * Nothing is kept per provider, so clearing has nothing to undo.
         */
        @Implementation
        protected void clearTestProviderLocation(String provider) {
        }
    }

    /**
     * Reads a TextView's text as a String for comparison.
     */
    private static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
