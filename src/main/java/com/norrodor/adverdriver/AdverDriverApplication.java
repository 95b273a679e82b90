/*
 * Prepares process-wide state for the app. The constructor installs a crash handler, then onCreate
 * loads the Exo 2.0 typefaces, sets up the database manager, starts analytics and push messaging,
 * and refreshes the push token when a stored user exists. Static helpers give the version, a
 * cached HTTP user agent and resource URIs.
 */
package com.norrodor.adverdriver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;

import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.db.DataBaseHelper;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ServiceTools;
import com.google.firebase.crash.FirebaseCrash;
import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", httpMethod = HttpSender.Method.PUT, reportType = HttpSender.Type.JSON, mode = ReportingInteractionMode.DIALOG)
public class AdverDriverApplication extends MultiDexApplication {

    /**
     * Handler that was the default before this class replaced it, kept so crashes still reach it
     * after being reported.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler = null;
    public static final boolean ACRA_ENABLED = false;
    public static final String ANDROID_RESOURCE = "android.resource://";
    public static final String FORESLASH = "/";
    public static String REPORT_USER_FIELD = "authUserId";
    public static String USER_AGENT = null;

    /**
     * Runs before onCreate, so startup crashes are also reported; the previous handler is read
     * before being replaced.
     */
    public AdverDriverApplication() {
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( createExceptionHandler() );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeTypefaces();
        DatabaseManager.initializeInstance(new DataBaseHelper(getApplicationContext()));


        YandexMetrica.activate(getApplicationContext(),"YOUR_APPMETRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);

        OneSignal.startInit(this)
                .init();
        // The push token is refreshed only when User.get returns stored auth info.
        AuthInfo authInfo = User.get(this);
        if(authInfo != null) {
            ServiceTools.updatePushToken(this, authInfo);
        }
    }

    /**
     * Returns versionName, or null when the package lookup throws NameNotFoundException.
     */
    public static String getVersion(Context context){
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Built once and cached in USER_AGENT; synchronized so concurrent first calls don't both build
     * it. E.g. version "1.4" and http.agent "Dalvik/2.1.0" give "AdverDriver/1.4 Dalvik/2.1.0".
     */
    public synchronized static String getUserAgent(Context context){
        if (USER_AGENT==null) {
            String httpAgent = System.getProperty("http.agent");
            String version = getVersion(context);
            USER_AGENT = String.format("AdverDriver/%s %s", version, httpAgent);
        }
        return USER_AGENT;
    }

    /**
     * These stay null until onCreate runs initializeTypefaces.
     */
    public static class Fonts {
        public static class Exo2_0 {
            public static Typeface BOLD;
            public static Typeface REGULAR;
            public static Typeface LIGHT;
            public static Typeface EXTRA_LIGHT;
            public static Typeface THIN;
        }
    }

    private void initializeTypefaces() {
        Fonts.Exo2_0.BOLD = loadFont("Exo2.0-Bold.otf");
        Fonts.Exo2_0.REGULAR = loadFont("Exo2.0-Regular.otf");
        Fonts.Exo2_0.LIGHT = loadFont("Exo2.0-Light.otf");
        Fonts.Exo2_0.EXTRA_LIGHT = loadFont("Exo2.0-ExtraLight.otf");
        Fonts.Exo2_0.THIN = loadFont("Exo2.0-Thin.otf");
    }

    private Typeface loadFont(String fontName) {
        return Typeface.createFromAsset(getAssets(), fontName);
    }

    public static Uri resIdToUri(Context context, int resID) {
        return Uri.parse(ANDROID_RESOURCE
                + context.getPackageName() + AdverDriverApplication.FORESLASH
                + resID);
    }

    private Thread.UncaughtExceptionHandler createExceptionHandler() {
    return new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Reports first, then passes the same thread and throwable to the earlier handler so
            // its normal crash handling still runs.
            FirebaseCrash.report(e);

            mDefaultExceptionHandler.uncaughtException(t,e);
        }
    };
    }
}
