/*
 * Robolectric tests that drive the campaign screens against the test backend in the inherited
 * server field: the new-campaign list, the driver's own list, the details screen, and accepting
 * and cancelling. Each test registers a driver and takes a list fragment from the tab activity. It
 * waits until the list's rows match the expected campaign names, then taps rows or menu items and
 * follows the activities they start. acceptElsewhere changes only the server's state through the
 * app's own AcceptCampaign client, so a test can check that a refresh, or a later read from the
 * local store, picks the change up.
 */
package com.norrodor.adverdriver;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChatBubbleActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.fragment.MyCampaignListFragment;
import com.norrodor.adverdriver.activity.fragment.WaitCampaignListFragment;
import com.norrodor.adverdriver.activity.modal.EnterCancelNotice;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.DriverCampaignId;
import com.norrodor.adverdriver.datalayer.method.advert.AcceptCampaign;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.DateUtils;
import com.norrodor.adverdriver.onesignal.OneSignalNotificationExtender;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 11: the new and own campaign tabs, campaign details, accepting and cancelling. */
public class CampaignTest extends AppTestCase {

    /**
     * Phone number every test here registers with; ChatPushNewsTest uses a different one.
     */
    static final String PHONE = "+79005550011";
    /**
     * Names of the server's open campaigns in the order the new list shows them; the tests below
     * pin their ids: acceptElsewhere(2) removes SUMMER, 3 is SPRING, 4 is NIGHT, and the details
     * of row 0 read "ID: 1" for CITY.
     */
    static final String CITY = "Городской маршрут", SUMMER = "Летняя доставка", SPRING = "Весенняя распродажа", NIGHT = "Ночной город";

    @Test
    public void theNewTabListsOpenCampaignsRefreshesAndOpensDetails() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        WaitCampaignListFragment fresh = fragment(tab, WaitCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);

        // a rotation recreates the tabs: the pager restores the shown list, which a refresh must still reach
        ActivityController<CampaignTabActivity> turned = Robolectric.buildActivity(CampaignTabActivity.class, tab.getIntent()).setup();
        // The first controller's list must have loaded before recreate, so the restored fragment
        // is a populated one.
        waitForRows(fragment(turned.get(), WaitCampaignListFragment.class), CITY, SUMMER, SPRING, NIGHT);
        // recreate returns a new activity, so both tab and fresh are reassigned; the old
        // references would point at destroyed views.
        tab = turned.recreate().get();
        fresh = fragment(tab, WaitCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);

        // Campaign 2 (SUMMER) is accepted on the server only, so only the refresh can remove it
        // from the list.
        acceptElsewhere(2);
        shadowOf(tab).clickMenuItem(R.id.action_refresh);
        waitForRows(fresh, CITY, SPRING, NIGHT);

        // After the refresh, position 1 is SPRING rather than SUMMER, so the details prove the tap
        // used the refreshed rows.
        tap(fresh, 1);
        DetailCampaignActivity details = follow(tab, DetailCampaignActivity.class);
        assertEquals(SPRING, text(details, R.id.nameLabel));
        assertTrue(details.findViewById(R.id.acceptCampaign).isShown());
    }

    @Test
    public void myCampaignsComeFromTheServerAreStoredAndShownFromTheStoreOnTheNextOpen() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        MyCampaignListFragment mine = fragment(tab, MyCampaignListFragment.class);
        // The first accepted driver-campaign id is kept to match it against the stored rows below.
        long dc = acceptElsewhere(3);
        acceptElsewhere(4);
        // Navigation item 1 is the own-campaign tab; the refresh that follows reloads that list.
        tab.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(tab).clickMenuItem(R.id.action_refresh);
        // Campaign 4, accepted last, is listed above campaign 3.
        waitForRows(mine, NIGHT, SPRING);

        // With "_id DESC", index 1 holds the smaller _id, which must be the row of the first
        // accepted campaign (dc).
        List<Campaign> stored = Campaign.fetchAll(Campaign.class, DatabaseManager.getInstance().openDatabase(), null, null, "_id DESC");
        // Every openDatabase in these tests is paired with closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(2, stored.size());
        assertEquals(dc, stored.get(1).driver_campaign_id);
        // "wait" is the status the server gives a campaign right after it is accepted.
        assertEquals("wait", stored.get(1).status);

        server.stop(); // offline: the next open can only show what was stored (the next test starts a new server)
        // A newly launched tab activity, so the list can only come from the store.
        CampaignTabActivity again = launch(CampaignTabActivity.class);
        waitForRows(fragment(again, MyCampaignListFragment.class), NIGHT, SPRING);
    }

    @Test
    public void detailsShowEveryFieldRefreshFromTheServerOpenThePhotosAndLeaveCleanly() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        WaitCampaignListFragment fresh = fragment(tab, WaitCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);
        tap(fresh, 0);
        // Own controller for the details screen so the test can destroy it at the end and check
        // what it leaves behind.
        ActivityController<DetailCampaignActivity> screen = Robolectric.buildActivity(DetailCampaignActivity.class, nextStarted()).setup();
        DetailCampaignActivity details = screen.get();
        assertEquals("ID: 1", text(details, R.id.identifierLabel));
        assertEquals(CITY, text(details, R.id.nameLabel));
        assertEquals("2.5 балл/км", text(details, R.id.costPerKMLabel));
        assertEquals("Ожидает начала", text(details, R.id.statusLabel));
        // Dates are compared through DateUtils, so the expected text follows the same formatting
        // as the screen.
        assertEquals(DateUtils.formatMySqlDateTime("2027-01-10 00:00:00"), text(details, R.id.startDateLabel));
        assertEquals(DateUtils.formatMySqlDateTime("2027-03-31 23:59:59"), text(details, R.id.endDateLabel));
        assertEquals(DateUtils.formatMySqlDateTime("2026-11-20 10:00:00"), text(details, R.id.createDateLabel));
        assertEquals("0.00", text(details, R.id.nightlyRateLabel));
        assertTrue(text(details, R.id.description).startsWith("Наклейка на задние двери."));
        // A campaign that is still open has no cancel reason to show.
        assertFalse(details.findViewById(R.id.cancelReasonLayout).isShown());

        // Accepting and then marking it "active" on the server switches the details to the active
        // layout after the refresh.
        long dc = acceptElsewhere(1);
        server.setDriverCampaignStatus(dc, "active", null);
        shadowOf(details).clickMenuItem(R.id.action_refresh);
        follow(details);
        assertEquals("Активен", text(details, R.id.statusLabel));
        assertTrue(details.findViewById(R.id.statWrapper).isShown());
        assertEquals("0 км.", text(details, R.id.traveledLabel));
        // An active campaign can no longer be accepted, so its accept button is hidden.
        assertFalse(details.findViewById(R.id.acceptCampaign).isShown());

        // The photo and the variant label each open the viewer on their own downloaded image.
        details.findViewById(R.id.photo).performClick();
        assertViewerOpens("campaign1.png");
        details.findViewById(R.id.variantLabel).performClick();
        assertViewerOpens("campaign1-variant.png");

        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so
        // destroying the screen must have unregistered its push receiver.
        screen.pause().stop().destroy();
        assertFalse("no receiver is left", LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(OneSignalNotificationExtender.ACTION_BROADCAST)));
    }

    @Test
    public void tappingThePhotoOfACampaignWithoutOneOpensNothing() throws Exception {
        WaitCampaignListFragment fresh = fragment(register(PHONE), WaitCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);
        // The campaign object from row 0 is taken from the list and its photo cleared before it is
        // handed to the details screen.
        Campaign bare = (Campaign) fresh.getListView().getItemAtPosition(0);
        bare.photo = null;
        DetailCampaignActivity details = launch(DetailCampaignActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailCampaignActivity.class).putExtra("campaign", bare));
        details.findViewById(R.id.photo).performClick();
        // A photo tap with no photo must start no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void acceptingRecordsTheCampaignOpensItsChatAndMovesItToMyCampaigns() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        WaitCampaignListFragment fresh = fragment(tab, WaitCampaignListFragment.class);
        MyCampaignListFragment mine = fragment(tab, MyCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);
        tap(fresh, 0);
        DetailCampaignActivity details = follow(tab, DetailCampaignActivity.class);
        details.findViewById(R.id.acceptCampaign).performClick();
        follow(details);

        // The driver has exactly one driver campaign on the server, the one just accepted.
        long dc = server.driverCampaignIds(server.userIdByPhone(PHONE)).get(0);
        assertEquals("wait", server.driverCampaignStatus(dc));
        // The chat's intent carries the campaign with its new driver-campaign id and its "wait"
        // status.
        Intent chat = nextStarted();
        Campaign inChat = chat.getParcelableExtra("campaign");
        assertEquals(dc, inChat.driver_campaign_id);
        assertEquals("wait", inChat.status);
        // The chat is built and destroyed at once so no chat screen stays running for the rest of
        // the test.
        Robolectric.buildActivity(ChatBubbleActivity.class, chat).setup().pause().stop().destroy();

        // The details screen finishes after a successful accept.
        assertTrue(details.isFinishing());
        // Its result is handed to the tab by hand; that result is what makes the new list drop
        // CITY.
        shadowOf(tab).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        waitForRows(fresh, SUMMER, SPRING, NIGHT);

        tab.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(tab).clickMenuItem(R.id.action_refresh);
        waitForRows(mine, CITY);
        tap(mine, 0);
        // An own campaign in "wait" shows this label, unlike the label an open campaign shows in
        // the details test.
        assertEquals("Ваша заявка на рассмотрении", text(follow(tab, DetailCampaignActivity.class), R.id.statusLabel));
    }

    @Test
    public void cancellingTakesAReasonTheServerRecordsItAndTheDetailsShowIt() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        // Campaign 4 is NIGHT, the only row the own list will hold.
        long dc = acceptElsewhere(4);
        MyCampaignListFragment mine = fragment(tab, MyCampaignListFragment.class);
        tab.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(tab).clickMenuItem(R.id.action_refresh);
        waitForRows(mine, NIGHT);
        tap(mine, 0);
        DetailCampaignActivity details = follow(tab, DetailCampaignActivity.class);

        details.findViewById(R.id.cancelCampaign).performClick();
        // The cancel button opens the modal that asks for a reason.
        EnterCancelNotice notice = follow(details, EnterCancelNotice.class);
        type(notice, R.id.noticeEdit, "Продаю машину");
        notice.findViewById(R.id.submit).performClick();
        // The modal's result, carrying the typed reason, is handed back to the details screen by
        // hand.
        shadowOf(details).receiveResult(notice.getIntent(), shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        follow(details);

        // The server records both the "cancel" status and the reason, and the details then show
        // the reason and hide the cancel button.
        assertEquals("cancel", server.driverCampaignStatus(dc));
        assertEquals("Продаю машину", server.driverCampaignCancelReason(dc));
        assertEquals("Отменен", text(details, R.id.statusLabel));
        assertTrue(details.findViewById(R.id.cancelReasonLayout).isShown());
        assertEquals("Продаю машину", text(details, R.id.cancelReasonLabel));
        assertFalse(details.findViewById(R.id.cancelCampaign).isShown());
    }

    @Test
    public void acceptingACampaignNoLongerOpenShowsTheServersMessage() throws Exception {
        CampaignTabActivity tab = register(PHONE);
        WaitCampaignListFragment fresh = fragment(tab, WaitCampaignListFragment.class);
        waitForRows(fresh, CITY, SUMMER, SPRING, NIGHT);
        tap(fresh, 0);
        DetailCampaignActivity details = follow(tab, DetailCampaignActivity.class);

        // Campaign 1 is taken on the server after the details opened, so the accept below gets the
        // server's error code 9.
        acceptElsewhere(1);
        details.findViewById(R.id.acceptCampaign).performClick();
        follow(details);
        assertEquals("[CODE: 9] Кампания недоступна для принятия", alertMessage());
        // On that error the details stay open and no chat is started.
        assertFalse(details.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The driver accepts a campaign on another device: only the server knows. */
    static long acceptElsewhere(int campaignId) {
        // Single-slot array so the anonymous callbacks can hand back a result; it ends up holding
        // either the reply entity or the error message.
        final Object[] reply = new Object[1];
        new AcceptCampaign(RuntimeEnvironment.getApplication()).start(campaignId, new WebServiceHttpClientProtocol() {
            @Override
            public void successResult(WebServiceHttpClient sender, Object entity) {
                reply[0] = entity;
            }

            @Override
            public void errorResult(WebServiceHttpClient sender, int code, String message) {
                reply[0] = message;
            }
        });
        // Waits until either callback has filled the slot.
        waitFor("accept-Campaign", () -> reply[0] != null);
        // If the server answered with an error, the slot holds a String and this cast throws,
        // failing the test here.
        return ((DriverCampaignId) reply[0]).driver_campaign_id;
    }

    /** The names of the campaigns a shown list holds. */
    static List<String> rows(ListFragment list) {
        List<String> names = new ArrayList<>();
        ListView view = list.getListView();
        // A list that is not shown yields no names, so waiting for rows also waits for the list to
        // become visible.
        for (int i = 0; view.isShown() && i < view.getCount(); i++)
            names.add(((Campaign) view.getItemAtPosition(i)).name);
        return names;
    }

    static void waitForRows(final ListFragment list, String... names) {
        final List<String> expected = Arrays.asList(names);
        // List.equals compares in order, so the rows must match both the names and their order.
        waitFor("rows " + expected, () -> rows(list).equals(expected));
    }

    static void tap(ListFragment list, int position) {
        ListView view = list.getListView();
        // getChildAt counts visible rows, so the view matches the adapter position only while row
        // 0 is the first visible row; these tests tap positions 0 and 1 only.
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
    }

    /** The image viewer was started on a downloaded copy of the campaign's image. */
    static void assertViewerOpens(String name) {
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer gets a file URI whose last segment is the image's file name.
        assertEquals(name, view.getData().getLastPathSegment());
        // File.length is 0 for a missing file, so this checks the copy exists and holds data.
        assertTrue(new File(view.getData().getPath()).length() > 0);
    }
}
