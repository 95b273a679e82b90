/*
 * Produces one UUID per install. The first call reads it from private preferences, or derives it
 * from ANDROID_ID or at random and stores it; later calls return the cached field.
 */
package com.norrodor.adverdriver.datalayer.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Gives the install a stable device id, sent with every request. It is derived from ANDROID_ID
 * (random when that is missing), stored in SharedPreferences and cached.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static DeviceUuidFactory sInstance;

    private final Context context;
    private UUID uuid;

    private DeviceUuidFactory(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the application context; a different application context gets a new instance.
     */
    public static synchronized DeviceUuidFactory getInstance(Context context) {
        // Contexts are compared by identity, so only the same application context reuses the
        // instance and its cached id.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.context != appContext) {
            sInstance = new DeviceUuidFactory(appContext);
        }
        return sInstance;
    }

    public synchronized UUID getDeviceUuid() {
        if (uuid != null) {
            return uuid;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREFS_DEVICE_ID, null);
        // A stored id wins, so the value stays fixed even if ANDROID_ID later changes.
        if (stored != null) {
            uuid = UUID.fromString(stored);
            return uuid;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            if (androidId != null && !androidId.isEmpty()) {
                // This is a name-based UUID built from the id's bytes: the same ANDROID_ID always
                // yields the same UUID, so clearing the preferences recreates the same value.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                uuid = UUID.randomUUID();
            }
        } catch (UnsupportedEncodingException e) {
            uuid = UUID.randomUUID();
        }
        // commit writes synchronously, so the id is on disk before it is returned.
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        return uuid;
    }
}
