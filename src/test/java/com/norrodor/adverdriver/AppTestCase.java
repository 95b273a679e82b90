/*
 * Base class for Robolectric end-to-end tests that walk the app's screens against a BackendServer.
 * Every test starts from a reset server and a fresh LocalBroadcastManager. The helpers compose:
 * launch opens a screen, follow plays out whatever that screen started, and signIn and register
 * chain these into whole user flows. waitFor is the common loop: it advances the main looper while
 * real time passes, so background requests to the server can finish between checks. Other helpers
 * fake the gallery and the media store, run started services, and read texts and list rows off
 * screens.
 */
package com.norrodor.adverdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrodor.adverdriver.activity.AuthActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChangeProfileActivity;
import com.norrodor.adverdriver.activity.ChatBubbleActivity;
import com.norrodor.adverdriver.activity.DetailCampaignActivity;
import com.norrodor.adverdriver.activity.fragment.WaitCampaignListFragment;
import com.norrodor.adverdriver.activity.VerifyCodeActivity;
import com.norrodor.adverdriver.datalayer.PrivacyPolicy;
import com.norrodor.adverdriver.datalayer.activity.LoadDialog;
import com.norrodor.adverdriver.service.UploadPhotoService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's own screens as Android would: activities are created from the intents the app
 * starts, LoadDialog runs its request against the backend replacement and hands its result back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // Done before anything is inflated, so the first activity can show its progress spinner.
        prepareHost();
        // each test runs as a fresh process: no screen of an earlier test still hears the app's broadcasts
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The server object is shared across tests and reset at the start of each one.
        server = BackendServer.shared();
        server.reset();
    }

    /**
     * AppCompat 23.2 wraps an activity's resources in its own Resources subclass, whose class
     * loader is the JVM's system loader: under Robolectric that loader holds the plain framework
     * classes, not the sandbox's (on a device it holds the framework), so a framework drawable
     * named by class, like the progress spinner's, fails to inflate. Inflating one with the
     * application's resources first puts the sandbox's class into the framework's shared cache.
     */
    public static void prepareHost() {
        new ProgressBar(RuntimeEnvironment.getApplication());
        // Registers the fake media store under the media authority, so the app's MediaStore
        // queries reach MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store, which the host lacks: it indexes a camera's output file when Android
     * asks, and tells where an image the gallery hands out lies.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Path of each picked image, where an image's list index is the id in its content URI. The
         * list is static, so entries pile up across tests and ids keep growing.
         */
        static final List<String> images = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with a file URI for the path passed as its argument.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // One row and one column: the path stored at the URI's id, for example id 0 for the
            // first picked photo.
            cursor.addRow(new Object[] {images.get((int) ContentUris.parseId(uri))});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What the gallery returns when the user picks a new photo: its content URI. */
    public static Intent pickedFromGallery(String name) throws IOException {
        MediaScanner.images.add(photoFile(name).getPath());
        // The new path's index is the id: after two picks, the second URI ends in /1.
        return new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaScanner.images.size() - 1));
    }

    /** What a test left in flight is answered before the next test resets the backend. */
    @After
    public void letRequestsEnd() throws InterruptedException {
        server.awaitQuiet(300, 5000);
    }

    /** Runs the main looper while real time passes, until the condition holds (10 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // Uses wall-clock time, not looper time, because requests run on real threads and need
        // real time to answer.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Lets the main looper run 20 ms of its scheduled work, so posted results and UI
                // updates happen before the check.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once, named by what.
            throw new AssertionError(what, e);
        }
        // Reached only when the deadline passes without the condition holding.
        fail("timed out waiting for " + what);
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** A launch is a new user action: what earlier screens started and the test did not follow is dropped. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the queue of started intents, so nextStarted sees only what this screen starts.
        while (app.getNextStartedActivity() != null)
            ;
        return create(activityClass, intent);
    }

    private static <T extends Activity> T create(Class<T> activityClass, Intent intent) {
        // setup takes the activity through creation to resumed and visible, as a real launch does.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The next intent the app started, waiting for it. */
    public static Intent nextStarted() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        waitFor("a started activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taking the intent removes it from the queue, so each call returns the next one.
                next[0] = app.getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Follows the next activity the app starts. LoadDialog runs until it finishes, its result goes
     * back to {@code from}, and {@code from} is returned; any other screen is created and returned.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent intent = nextStarted();
        Class<? extends Activity> target;
        try {
            // The target screen is known only by the class name in the intent's component.
            target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (target != LoadDialog.class)
            return create(target, intent);
        // Polling isFinishing waits out the dialog's request against the server.
        final LoadDialog dialog = create(LoadDialog.class, intent);
        waitFor("LoadDialog to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.isFinishing();
            }
        });
        // The original intent lets Robolectric match the result to the request code that from used
        // to start the dialog.
        shadowOf(from).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Runs the work that from's result handling posted, before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return from;
    }

    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Activity next = follow(from);
        // Checked up front, so a wrong turn in the flow fails with both screen names instead of a
        // ClassCastException.
        if (!expected.isInstance(next))
            fail("expected " + expected.getSimpleName() + " but got " + next.getClass().getSimpleName());
        return expected.cast(next);
    }

    /**
     * Signs in through the sign-in and code screens with the code the server's SMS outbox holds,
     * and returns the screen the app goes to next.
     */
    public Activity signIn(String phone) {
        PrivacyPolicy.accept(RuntimeEnvironment.getApplication());
        AuthActivity auth = launch(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.phone)).setText(phone);
        auth.findViewById(R.id.submit).performClick();
        // The inner follow plays out the sign-in request's LoadDialog and returns auth; the outer
        // one opens the code screen that auth then starts.
        VerifyCodeActivity verify = follow(follow(auth), VerifyCodeActivity.class);
        ((EditText) verify.findViewById(R.id.verifyCode)).setText(server.lastSmsCode(phone));
        verify.findViewById(R.id.submit).performClick();
        // Again a LoadDialog comes first, then whatever screen the app opens after verification.
        return follow(follow(verify));
    }

    /** The percentages UploadPhotoService reports from now on. */
    public static List<Integer> uploadProgress(Context context) {
        final List<Integer> progress = new ArrayList<>();
        // Never unregistered: the broadcast manager reset before each test drops this receiver
        // with the rest.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other status broadcasts are ignored; a missing PROGRESS extra shows up as -1.
                if (intent.getIntExtra(UploadPhotoService.STATUS, -1) == UploadPhotoService.STATUS_IN_PROGRESS)
                    progress.add(intent.getIntExtra(UploadPhotoService.PROGRESS, -1));
            }
        }, new IntentFilter(UploadPhotoService.getActionBroadcast()));
        return progress;
    }

    /** Creates and starts the next service the app started, as Android does. */
    public static Service runStartedService() {
        // Takes the next started service intent off the queue; if there is none, the test fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("a started service", intent);
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first
            // start would. Robolectric only records started services, so the service is run here
            // by hand.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs a new driver in and completes the profile form: the app then opens the campaign tabs,
     * returned once both lists have loaded.
     */
    public CampaignTabActivity register(String phone) throws IOException {
        // A new driver lands on the profile form after sign-in; the cast fails the test otherwise.
        ChangeProfileActivity form = (ChangeProfileActivity) signIn(phone);
        // The form starts something of its own first; follow plays it out before the photo is
        // picked.
        follow(form);
        uploadProfilePhoto(form);
        fillProfile(form);
        form.findViewById(R.id.submit).performClick();
        // Submitting goes through a LoadDialog, and then the campaign tabs open.
        final CampaignTabActivity tabs = follow(follow(form), CampaignTabActivity.class);
        waitFor("the campaign tabs to load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A ListFragment's list sits in a container that becomes visible once the tab
                // shows its list, so a hidden container means that tab is still loading.
                for (Fragment f : tabs.getSupportFragmentManager().getFragments())
                    if (f instanceof ListFragment && ((View) ((ListFragment) f).getListView().getParent()).getVisibility() != View.VISIBLE)
                        return false;
                return true;
            }
        });
        return tabs;
    }

    /** The campaign tab of that type (new or own campaigns), once the pager has made it. */
    public static <T extends Fragment> T fragment(final CampaignTabActivity tab, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            List<Fragment> all = tab.getSupportFragmentManager().getFragments();
            // getFragments may return null before any fragment has been added.
            for (Fragment f : all == null ? new ArrayList<Fragment>() : all)
                if (type.isInstance(f)) found.add(type.cast(f));
            return !found.isEmpty();
        });
        // With several matches, the first one the manager lists is returned.
        return found.get(0);
    }

    /** The driver accepts the first new campaign on its details screen; returns the chat the app opens. */
    public static Intent acceptFirstNewCampaign(CampaignTabActivity tabs) {
        final ListView offers = fragment(tabs, WaitCampaignListFragment.class).getListView();
        // The tab fills its list asynchronously, so the rows are awaited before the click.
        waitFor("new campaigns", () -> offers.getCount() > 0);
        // Clicks row 0 through the list's item-click listener; no row view is needed.
        offers.performItemClick(null, 0, 0);
        DetailCampaignActivity details = follow(tabs, DetailCampaignActivity.class);
        details.findViewById(R.id.acceptCampaign).performClick();
        // Plays out what accepting starts, then expects the chat screen as the next started
        // activity.
        follow(details);
        Intent chat = nextStarted();
        assertEquals(ChatBubbleActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    /** Picks a photo from the gallery on the profile form and lets UploadPhotoService upload it. */
    public static void uploadProfilePhoto(final ChangeProfileActivity form) throws IOException {
        // The context menu's gallery choice starts a picker; its intent is taken and answered with
        // a picked photo's URI.
        form.onContextItemSelected(new RoboMenuItem(R.id.select_from_gallery));
        shadowOf(form).receiveResult(nextStarted(), Activity.RESULT_OK, pickedFromGallery("car.jpg"));
        runStartedService();
        waitFor("the upload to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.uploadingImage).isShown();
            }
        });
    }

    /**
     * Fills every text field of the profile with fixed values and picks the city at position 1.
     */
    public static void fillProfile(Activity form) {
        type(form, R.id.firstName, "Иван");
        type(form, R.id.lastName, "Петров");
        type(form, R.id.middleName, "Сергеевич");
        type(form, R.id.brand, "Лада");
        type(form, R.id.model, "Веста");
        type(form, R.id.color, "Белый");
        type(form, R.id.number, "А123ВС77");
        ((Spinner) form.findViewById(R.id.city)).setSelection(1);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One view of each row of a screen's list, as its adapter renders the rows. */
    public static List<View> cells(Activity screen, int listId, int id) {
        ListView list = (ListView) screen.findViewById(listId);
        List<View> views = new ArrayList<>();
        // getView with no convertView inflates a fresh row each time, so the views are detached
        // copies, not the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            views.add(list.getAdapter().getView(i, null, list).findViewById(id));
        return views;
    }

    public static List<String> rows(Activity screen, int listId, int id) {
        List<String> texts = new ArrayList<>();
        // Each cell must be a TextView.
        for (View v : cells(screen, listId, id))
            texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** A small JPEG on disk, as a camera or the gallery leaves one. */
    public static File photoFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a 40x30 JPEG of untouched black pixels to the cache directory, a real image file
        // that decoding accepts.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The message of the alert shown last. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an alert", dialog);
        // String.valueOf turns a missing message into the text null.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // The walk is depth first, parent before children, which gives the layout order; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
