/*
 * Robolectric tests for chat, news, notifications, push handling, sharing and forced sign-out
 * against the test backend. Chat tests accept a campaign through the UI and keep the chat's
 * ActivityController in chatScreen, so the @After method can destroy it and end its long poll. The
 * backend's long poll is cut to 1000 ms before each test and restored afterwards. Push tests start
 * the push extender service with a JSON payload, as the push library would, and wait until the
 * service stops itself. They then inspect posted notifications, the local store, the user and any
 * open screen. The fields chat, chatScreen and campaignId hold per-test state set by
 * acceptAndOpenChat and openChat.
 */
package com.norrodor.adverdriver;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norrodor.adverdriver.activity.AuthActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChatBubbleActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.NewsActivity;
import com.norrodor.adverdriver.activity.NewsDetailActivity;
import com.norrodor.adverdriver.activity.NotificationActivity;
import com.norrodor.adverdriver.activity.modal.RequestPhotoActivity;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.activity.LoadDialog;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.DAOEntityObject;
import com.norrodor.adverdriver.datalayer.entity.News;
import com.norrodor.adverdriver.datalayer.entity.UploadImageResponse;
import com.norrodor.adverdriver.datalayer.method.GetNews;
import com.norrodor.adverdriver.datalayer.method.chat.UploadImage;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.onesignal.OneSignalNotificationExtender;
import com.onesignal.NotificationExtenderService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 16 to 20: chat, news, notifications, push handling, share and forced sign-out. */
public class ChatPushNewsTest extends AppTestCase {

    static final String PHONE = "+79005550101";
    /**
     * The backend's own long-poll length, saved so closeChat can restore it for later tests.
     */
    long pollMillis;
    ActivityController<ChatBubbleActivity> chatScreen;
    ChatBubbleActivity chat;
    long campaignId;

    @Before
    public void shortPolls() {
        pollMillis = BackendServer.longPollMillis;
        // A one-second long poll keeps each pending chat request and every wait on it short.
        BackendServer.longPollMillis = 1000;
    }

    @After
    public void closeChat() {
        // The chat is destroyed before the poll length is restored, so its last request still uses
        // the short value.
        closeChatScreen();
        BackendServer.longPollMillis = pollMillis;
    }

    /** A new driver accepts the first new campaign on its details screen; returns the chat the app opens. */
    ChatBubbleActivity acceptAndOpenChat() throws IOException {
        // The intent the app started after the accept carries the campaign; its id is kept for
        // localCampaign lookups.
        Intent intent = acceptFirstNewCampaign(register(PHONE));
        campaignId = ((Campaign) intent.getParcelableExtra("campaign")).id;
        return openChat(intent);
    }

    /** Opens the chat the app started, keeping its controller so the test can close it and its long poll. */
    ChatBubbleActivity openChat(Intent intent) {
        // Fails early if the accept started something other than the chat.
        assertEquals(ChatBubbleActivity.class.getName(), intent.getComponent().getClassName());
        chatScreen = Robolectric.buildActivity(ChatBubbleActivity.class, intent).setup();
        return chat = chatScreen.get();
    }

    void closeChatScreen() {
        // The null check lets a test close the chat itself and the @After method call this again.
        if (chatScreen != null)
            chatScreen.pause().stop().destroy();
        chatScreen = null;
    }

    long dcId() {
        // In these tests the driver holds one driver campaign, so index 0 is it.
        return server.driverCampaignIds(server.userIdByPhone(PHONE)).get(0);
    }

    static List<String> bubbles(ChatBubbleActivity chat) {
        return rows(chat, R.id.listView1, R.id.message);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    JsonObject lastMessage(long dc) {
        List<JsonObject> messages = server.messages(dc);
        // Throws on an empty message list; callers use it only after a message exists.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void theChatShowsModeratorMessagesAndCommandsSendsTextAndPhotos() throws Exception {
        acceptAndOpenChat();
        final long dc = dcId();
        // Each of these server events becomes one chat bubble: the status "accept", "/paid 150"
        // and the photo commands are shown as text, not as the raw command.
        server.postModeratorMessage(dc, "Здравствуйте!");
        server.setDriverCampaignStatus(dc, "accept", null);
        server.postModeratorMessage(dc, "/paid 150");
        server.requestPhoto(dc);
        server.postModeratorMessage(dc, "/validate_photo");
        List<String> shown = asList("Здравствуйте!", "Ваша Заявка принята", "На Ваш баланс было зачислено 150 бал.",
                "Запрос на фото Вашего автомобиля", "Модератор подтвердил вашу фотографию автомобиля");
        waitFor("the moderator's messages", () -> bubbles(chat).equals(shown));

        type(chat, R.id.chatText, "Наклейка готова");
        chat.findViewById(R.id.buttonSend).performClick();
        // Sending clears the input at once, before the server answers.
        assertEquals("", text(chat, R.id.chatText));
        // Six means the five moderator bubbles plus the driver's own, counted both in the chat and
        // on the server.
        waitFor("the own message from the server", () -> bubbles(chat).size() == 6 && server.messages(dc).size() == 6);
        assertEquals("Наклейка готова", bubbles(chat).get(5));

        // Text typed before picking a photo is sent as that photo's message with one attachment.
        type(chat, R.id.chatText, "Фото наклейки");
        chat.onContextItemSelected(new RoboMenuItem(R.id.select_from_gallery));
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, pickedFromGallery("sticker.jpg"));
        // The upload runs in a started service; the test keeps it to hand it the second upload.
        Service uploads = runStartedService();
        waitFor("the gallery photo sent", () -> server.messages(dc).size() == 7);
        assertEquals("Фото наклейки", lastMessage(dc).get("message").getAsString());
        assertEquals(1, lastMessage(dc).getAsJsonArray("attached").size());

        chat.onContextItemSelected(new RoboMenuItem(R.id.select_from_camera));
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera writes to the EXTRA_OUTPUT path, so the test writes a small 40×30 JPEG there
        // in its place.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // The progress list is taken from the chat before it is recreated.
        List<Integer> progress = uploadProgress(chat);
        chat = chatScreen.recreate().get(); // the system recreates the chat while the camera is in front
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // the service of the first upload is still there, and Android hands it the second
        uploads.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        waitFor("the camera photo sent", () -> server.messages(dc).size() == 8);
        // The first value reported for the second upload must be below 50.
        assertTrue("the second upload's progress starts low again: " + progress, progress.get(0) < 50);
        assertEquals(1, lastMessage(dc).getAsJsonArray("attached").size());
        // Both uploaded photos must show as visible image cells in the chat list.
        waitFor("both photos in the chat", () -> {
            int photos = 0;
            for (View v : cells(chat, R.id.listView1, R.id.onceImage))
                photos += v.getVisibility() == View.VISIBLE ? 1 : 0;
            return photos == 2;
        });

        // Status "cancel" with a null reason must still produce the cancellation bubble.
        server.setDriverCampaignStatus(dc, "cancel", null);
        waitFor("a cancel without a reason", () -> bubbles(chat).contains("Ваша Заявка отменена"));
    }

    @Test
    public void aClientSendsOnlyItsNewPhotoOnItsNextUpload() throws Exception {
        signIn(PHONE);
        UploadImage upload = new UploadImage(app());
        final List<Object> replies = new ArrayList<>();
        WebServiceHttpClientProtocol keep = new WebServiceHttpClientProtocol() {
            public void successResult(WebServiceHttpClient sender, Object reply) { replies.add(reply); }
            public void errorResult(WebServiceHttpClient sender, int code, String message) { replies.add(message); }
        };
        // Each upload gets its own AtomicLong.
        upload.start(photoFile("first.jpg").getPath(), new AtomicLong(), null, keep);
        waitFor("the first upload", () -> replies.size() == 1);
        upload.start(photoFile("second.jpg").getPath(), new AtomicLong(), null, keep);
        waitFor("the second upload", () -> replies.size() == 2);
        assertEquals(1, ((UploadImageResponse) replies.get(1)).files.size());
    }

    @Test
    public void aClientMadeOffTheMainThreadEndsItsListenerThreadOnClose() throws Exception {
        final GetNews[] client = new GetNews[1];
        int before = listenerThreads();
        Thread maker = new Thread(() -> client[0] = new GetNews(app()));
        maker.start();
        // join makes sure the client exists before close is called on it.
        maker.join();
        client[0].close();
        waitFor("the listener thread to end", () -> listenerThreads() == before);
    }

    static int listenerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            n += t.getName().equals("NetWorkListener") && t.isAlive() ? 1 : 0;
        return n;
    }

    @Test
    public void aRowTheStoreRefusesEndsTheTransactionAndFetchedRowsLeaveNoEntries() throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // A News with no header breaks a store constraint; the failed insert must also end its
            // transaction.
            News.insertAll(News.class, db, new News[]{new News()});
            fail("a news item without its header is stored");
        } catch (SQLiteConstraintException expected) {
            assertFalse(db.inTransaction());
        }
        // One valid row, id 7, so every fetch below returns an entity.
        News.insertAll(News.class, db, new Gson().fromJson("[{\"id\":7,\"header\":\"h\",\"short_description\":\"s\",\"text\":\"t\"}]", News[].class));
        // The static instanceManager map is read by reflection to count the entries fetched rows
        // leave behind.
        Field field = DAOEntityObject.class.getDeclaredField("instanceManager");
        field.setAccessible(true);
        final Map<?, ?> entries = (Map<?, ?>) field.get(null);
        // Collecting first keeps already unreachable entries out of the baseline.
        System.gc();
        final int before = entries.size();
        for (int i = 0; i < 200; i++)
            News.fetchAll(News.class, db);
        DatabaseManager.getInstance().closeDatabase();
        waitFor("the fetched rows' entries to go", () -> {
            System.gc();
            // 200 fetches of one row each; staying under before + 100 shows at least half of their
            // entries went after collection.
            return entries.size() < before + 100;
        });
    }

    @Test
    public void aChatOpenedAgainForAnotherCampaignListensToThatCampaign() throws Exception {
        acceptAndOpenChat();
        long other = CampaignTest.acceptElsewhere(2);
        // newIntent reuses the open chat for campaign 2's driver campaign; the visible id and the
        // messages shown must switch to it.
        chatScreen.newIntent(new Intent(app(), ChatBubbleActivity.class).putExtra("driver_campaign_id", other));
        assertEquals(Long.valueOf(other), ChatBubbleActivity.visibleDriverCampaignId);
        server.postModeratorMessage(other, "Здравствуйте!");
        waitFor("the other campaign's message", () -> bubbles(chat).equals(asList("Здравствуйте!")));
    }

    @Test
    public void newsComeFromTheServerAreStoredAndOpenInDetail() throws Exception {
        CampaignTabActivity tabs = register(PHONE);
        shadowOf(tabs).clickMenuItem(R.id.action_news);
        NewsActivity news = follow(tabs, NewsActivity.class);
        follow(news);
        // The server's news, newest first.
        List<String> newestFirst = asList("Фотоотчёты", "Новые кампании", "Запуск сервиса");
        assertEquals(newestFirst, rows(news, R.id.listView, R.id.header));

        // A second launch starts nothing, so the list comes from the store, and its order must
        // still be newest first.
        news = launch(NewsActivity.class);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("the store's order is the server's", newestFirst, rows(news, R.id.listView, R.id.header));

        ((ListView) news.findViewById(R.id.listView)).performItemClick(null, 1, 0);
        NewsDetailActivity detail = follow(news, NewsDetailActivity.class);
        assertEquals("Новые кампании", text(detail, R.id.header));
        assertTrue(text(detail, R.id.publishDate).startsWith("Опубликовано: "));
    }

    @Test
    public void notificationsComeFromTheServerAndKeepTheirOrderInTheStore() {
        signIn(PHONE);
        NotificationActivity notifications = launch(NotificationActivity.class);
        follow(notifications);
        assertEquals(asList("Выплаты", "Добро пожаловать"), rows(notifications, R.id.listView, R.id.header));
        // With rows present the empty view is gone.
        assertEquals(View.GONE, notifications.findViewById(R.id.empty).getVisibility());

        notifications = launch(NotificationActivity.class);
        // As with news, starting nothing means the list came from the store.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("the store's order is the server's", asList("Выплаты", "Добро пожаловать"), rows(notifications, R.id.listView, R.id.header));
    }

    /** Delivers a push as the push service does: the extender service started with its additional data. */
    static void push(Object... keyValues) throws Exception {
        JSONObject data = new JSONObject();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            data.put((String) keyValues[i], keyValues[i + 1]);
        Intent intent = new Intent(app(), OneSignalNotificationExtender.class)
                .putExtra(NotificationExtenderService.EXTRA_ADDITIONAL_DATA, data.toString());
        // startCommand with startId 1, as the system would for a first start.
        final Service service = Robolectric.buildService(OneSignalNotificationExtender.class, intent).create().startCommand(0, 1).get();
        // The service stops itself only when it is done, so this waits for the whole push to be
        // handled.
        waitFor("the push to be handled", () -> shadowOf(service).isStoppedBySelf());
    }

    /** Pushes the driver-campaign's last chat message, as the server stored it. */
    void pushChat(long dc, String customData) throws Exception {
        // The message field is the server's stored JSON as a string; campaign_name is CITY, the
        // first new campaign that acceptAndOpenChat accepts.
        push("type", "chat", "message", lastMessage(dc).toString(), "customData", customData, "campaign_name", "Городской маршрут");
    }

    static Notification notification(int id) {
        // Returns null when no notification with that id was posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    Campaign localCampaign() {
        // Looks the accepted campaign up by its id; after a sign-out this returns null.
        Campaign campaign = Campaign.find(Campaign.class, DatabaseManager.getInstance().openDatabase(), String.valueOf(campaignId));
        DatabaseManager.getInstance().closeDatabase();
        return campaign;
    }

    @Test
    public void chatPushesStoreTheMessageUpdateCampaignAndUserNotifyAndRefreshTheOpenCampaign() throws Exception {
        acceptAndOpenChat();
        // The chat is closed so the following pushes arrive with no chat on screen.
        closeChatScreen();
        // The notification id is the driver-campaign id, hence the int.
        int dc = (int) dcId();
        DetailCampaignActivity details = launch(DetailCampaignActivity.class,
                new Intent(app(), DetailCampaignActivity.class).putExtra("campaign", localCampaign()));

        server.postModeratorMessage(dc, "Добрый день");
        pushChat(dc, "{}");
        Notification shown = notification(dc);
        assertEquals("Городской маршрут", shadowOf(shown).getContentTitle());
        assertEquals("Добрый день", shadowOf(shown).getContentText());
        // The notification's content intent opens the chat, which shows the pushed message.
        assertEquals(asList("Добрый день"), bubbles(openChat(shadowOf(shown.contentIntent).getSavedIntent())));
        closeChatScreen();

        server.setDriverCampaignStatus(dc, "active", null);
        pushChat(dc, "{}");
        assertEquals("Кампания началась", shadowOf(notification(dc)).getContentText());
        assertEquals("active", localCampaign().status);
        // The open details screen picks up the pushed "active" status.
        assertEquals("Активен", text(details, R.id.statusLabel));

        server.postModeratorMessage(dc, "/paid 150");
        // customData carries the numbers: no_paid 20.5 goes to the stored campaign, balance 150 to
        // the user and the paid label.
        pushChat(dc, "{\"paiding\":150,\"no_paid\":20.5,\"balance\":150}");
        assertEquals(20.5, localCampaign().no_paid, 0);
        assertEquals(150, User.get(details).balance, 0);
        assertEquals(Campaign.pointFormatter(150), text(details, R.id.paidLabel));

        server.requestPhoto(dc);
        pushChat(dc, "{}");
        // A photo request sets wait_photo to 1 and opens RequestPhotoActivity for this driver
        // campaign; "/validate_photo" resets it to 0.
        assertEquals(1, localCampaign().wait_photo);
        Intent request = nextStarted();
        assertEquals(RequestPhotoActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(dc, request.getLongExtra("driver_campaign_id", -1));
        server.postModeratorMessage(dc, "/validate_photo");
        pushChat(dc, "{}");
        assertEquals(0, localCampaign().wait_photo);

        server.setDriverCampaignStatus(dc, "done", null);
        // A "done" push carries the driver's totals, which are copied into the stored user.
        pushChat(dc, "{\"earned\":120.5,\"traveled\":48.25,\"rating\":4.5,\"performed\":3}");
        AuthInfo user = User.get(details);
        assertEquals(asList(120.5, 48.25f, 4.5f, 3), asList(user.earned, user.traveled, user.rating, user.performed));
        assertEquals("Кампания закончилась", shadowOf(notification(dc)).getContentText());
        assertEquals(Campaign.STATUS_DONE, localCampaign().status);
    }

    @Test
    public void newsAndNotificationPushesAreStoredAndOpenTheirScreens() throws Exception {
        signIn(PHONE);
        // A news push with signal "insert" posts a notification under the news id, 7, and stores
        // the item.
        push("type", "news", "signal", "insert", "news", "{\"id\":7,\"header\":\"Зимние шины\",\"short_description\":\"<p>Кратко</p>\","
                + "\"text\":\"<p>Подробно</p>\",\"is_publish\":1,\"insert_at\":\"2026-12-20 10:00:00\"}");
        assertEquals("Зимние шины", shadowOf(notification(7)).getContentTitle());
        NewsDetailActivity detail = launch(NewsDetailActivity.class, shadowOf(notification(7).contentIntent).getSavedIntent());
        assertEquals("Зимние шины", text(detail, R.id.header));
        assertEquals(asList("Зимние шины"), rows(launch(NewsActivity.class), R.id.listView, R.id.header));

        // A notification push is posted under its own id, 3, and its content intent opens the
        // notification list.
        push("type", "notification", "notification", "{\"id\":3,\"header\":\"Техработы\",\"message\":\"Ночью сервис недоступен\","
                + "\"insert_at\":\"2026-12-20 11:00:00\"}");
        assertEquals("Ночью сервис недоступен", shadowOf(notification(3)).getContentText());
        NotificationActivity list = launch(NotificationActivity.class, shadowOf(notification(3).contentIntent).getSavedIntent());
        assertEquals(asList("Ночью сервис недоступен"), rows(list, R.id.listView, R.id.short_description));
    }

    @Test
    public void theMenuSharesTheAppLink() throws Exception {
        CampaignTabActivity tabs = register(PHONE);
        // Sharing wraps an ACTION_SEND with the app-link string in a chooser.
        shadowOf(tabs).clickMenuItem(R.id.action_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(tabs.getString(R.string.app_google_play_link), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aBlockedDriverIsSignedOutWithTheServersMessage() throws Exception {
        acceptAndOpenChat();
        // Once the driver is blocked, the open chat sends the app to sign-in with the server's
        // message and clears the user and the stored campaigns.
        server.blockUser(server.userIdByPhone(PHONE));
        AuthActivity auth = follow(chat, AuthActivity.class);
        assertEquals("Пользователь заблокирован", alertMessage());
        assertNull(User.get(auth));
        assertNull(localCampaign());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        acceptAndOpenChat();
        // Sending an empty input adds no bubble and posts nothing to the server.
        chat.findViewById(R.id.buttonSend).performClick();
        assertTrue(bubbles(chat).isEmpty());
        assertTrue(server.messages(dcId()).isEmpty());
    }

    @Test
    public void aPushForNoSignedInUserIsIgnored() throws Exception {
        // With no signed-in user, a push posts no notification and stores nothing.
        push("type", "notification", "notification", "{\"id\":3,\"header\":\"Техработы\",\"message\":\"Ночью\"}");
        assertNull(notification(3));
        launch(NotificationActivity.class);
        // With nothing stored, the list starts LoadDialog to ask the server.
        assertEquals("nothing stored, so the list asks the server", LoadDialog.class.getName(), nextStarted().getComponent().getClassName());
    }
}
