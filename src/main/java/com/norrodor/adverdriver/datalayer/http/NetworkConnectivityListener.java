/*
 * Tracks whether the device has a network and fans each connectivity broadcast out to registered
 * handlers as a Message carrying each handler's own code. Callers get the single instance, call
 * startListening and stopListening in pairs, and register handlers separately; getState can be
 * polled at any time. The handler map has its own lock, while the listener count and receiver
 * registration use the instance lock.
 */
package com.norrodor.adverdriver.datalayer.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide watcher of CONNECTIVITY_ACTION. It keeps the current connection state and sends
 * each registered handler its message on every connectivity change. startListening and
 * stopListening are counted, so the receiver stays registered while any client still listens.
 */
public class NetworkConnectivityListener {

    private static final String TAG = "NetworkConnectivity";

    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    private static NetworkConnectivityListener sInstance;

    private final Context mContext;
    /**
     * Each handler maps to the what code its messages carry; registering the same handler again
     * replaces its code.
     */
    private final Map<Handler, Integer> mHandlers = new HashMap<>();
    private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
    /**
     * Number of unmatched startListening calls, guarded by the instance lock; the receiver is
     * registered while it is above zero.
     */
    private int mListeners = 0;
    /**
     * Volatile, so getState can read it from any thread without taking the lock.
     */
    private volatile State mState = State.UNKNOWN;

    private NetworkConnectivityListener(Context context) {
        mContext = context;
    }

    /**
     * The instance belongs to one application context; another one replaces it, and the old
     * receiver is unregistered.
     */
    public static synchronized NetworkConnectivityListener getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (sInstance == null || sInstance.mContext != appContext) {
            // Handlers registered on the old instance are not carried over; the new instance
            // starts with an empty map.
            if (sInstance != null) {
                sInstance.release();
            }
            sInstance = new NetworkConnectivityListener(appContext);
        }
        return sInstance;
    }

    public void registerHandler(Handler target, int what) {
        synchronized (mHandlers) {
            mHandlers.put(target, what);
        }
    }

    public void unregisterHandler(Handler target) {
        synchronized (mHandlers) {
            mHandlers.remove(target);
        }
    }

    /**
     * The first call reads the current state and registers the receiver; later calls only count.
     */
    public synchronized void startListening(Context ctx) {
        // Post-increment: only the call that moves the count from 0 to 1 registers. For example,
        // three calls register once and leave the count at 3.
        if (mListeners++ == 0) {
            // Read before registering, so getState is meaningful before the first broadcast
            // arrives.
            mState = readState(null);
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Unregisters the receiver once every startListening has been matched; extra calls are
     * ignored.
     */
    public synchronized void stopListening() {
        if (mListeners == 0) {
            return;
        }
        if (--mListeners == 0) {
            unregisterReceiver();
        }
    }

    public State getState() {
        return mState;
    }

    private synchronized void release() {
        if (mListeners > 0) {
            mListeners = 0;
            unregisterReceiver();
        }
    }

    private void unregisterReceiver() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "receiver was not registered", e);
        }
    }

    /**
     * A broadcast saying there is no connectivity wins; otherwise the active network decides.
     */
    private State readState(Intent intent) {
        if (intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            return State.NOT_CONNECTED;
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Without the system service, a broadcast still counts as connected, while the initial
            // read reports UNKNOWN.
            return intent != null ? State.CONNECTED : State.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            // Every matching broadcast notifies the handlers, even when the state did not change.
            mState = readState(intent);

            Map<Handler, Integer> handlers;
            synchronized (mHandlers) {
                // Copied under the lock and sent outside it, so a handler may register or
                // unregister during delivery without a concurrent modification.
                handlers = new HashMap<>(mHandlers);
            }
            for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                Handler target = entry.getKey();
                target.sendMessage(Message.obtain(target, entry.getValue()));
            }
        }
    }
}
