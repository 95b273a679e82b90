/*
 * Extends the async client so that a request is cut short when the device loses connectivity.
 * Before a request runs, execute registers this client's handler with the
 * NetworkConnectivityListener singleton, once, guarded by isRegistering under mLock. A
 * connectivity message then reaches handleMessage, which cancels the worker thread and the
 * connection unless the state is CONNECTED. The success and error callbacks and close unregister
 * the handler and stop the listener. Only the Context constructor sets a context, so clients made
 * with the no-argument constructor never register and simply delegate to the superclass.
 */
package com.norrodor.adverdriver.datalayer.http;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norrodor.adverdriver.AdverDriverApplication;

import java.io.IOException;

public class AndroidHttpClient extends AsyncHttpClient implements Handler.Callback {

    public final static String ERROR_IS_UNREACHABLE =
            "Ой! При подключении к интернету произошла ошибка! Проверьте интернет подключение и повторите попытку!";
    public final static String ERROR_SERVER_NO_FOUND = "Сервер не доступен";
    /**
     * The "what" code the handler is registered under, and the only message that handleMessage
     * reacts to.
     */
    private static final int NETWORKING_LISTENER = 1;

    /**
     * Created for every client but started only off the main thread; close quits it in both cases.
     */
    final HandlerThread handlerThread = new HandlerThread("NetWorkListener");
    final Handler networkingHandler;
    protected Context context;
    private final Object mLock = new Object();
    /**
     * True while the handler is registered with the listener; it is read and written only under
     * mLock, so registration, unregistration and handleMessage never interleave.
     */
    boolean isRegistering = false;

    public AndroidHttpClient() {

        // On the main thread the handler uses the main looper. Elsewhere a dedicated looper thread
        // is started so that the handler has a looper; close() quits it.
        if (isMainThread())
            networkingHandler = new Handler(this);
        else {
            handlerThread.start();
            networkingHandler = new Handler(handlerThread.getLooper(), this);
        }
    }

    /**
     * The user agent comes from the application, and setting context here is what enables
     * connectivity listening in execute.
     */
    public AndroidHttpClient(Context context) {
        this();
        this.context = context;
        setUserAgent(AdverDriverApplication.getUserAgent(context));
        mThis = this;
    }

    protected void start(String url, String method, int delay, AsyncHttpClientProtocol asyncHttpClientProtocol) {
        super.start(url, method, delay, asyncHttpClientProtocol);
    }

    /**
     * Runs on the calling thread, which is the worker thread when the request was started
     * asynchronously; the listener is given the application context rather than the stored one.
     */
    public String execute(String url, String method, int delay) throws IOException, InterruptedException {
        if (networkingHandler != null) {
            synchronized (mLock) {
                if (!isRegistering) {
                    if (context != null) {
                        Context context = this.context.getApplicationContext();
                        NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context);
                        networkConnectivityListener.registerHandler(networkingHandler, NETWORKING_LISTENER);
                        networkConnectivityListener.startListening(context);

                        isRegistering = true;
                    }

                }
            }
        }
        // The optional delay and the request run outside mLock, so handleMessage can take the lock
        // and cancel while this call blocks.
        return super.execute(url, method, delay);
    }

    @Override
    protected void notifySuccess(String response) {
        // Unregistering before the callback means a connectivity change after the response has
        // arrived no longer aborts anything.
        unregister();
        super.notifySuccess(response);
    }

    @Override
    protected void notifyError(IOException ex) {
        unregister();
        super.notifyError(ex);
    }

    /**
     * Does nothing when not registered or when context is null, so being called from a callback
     * and again from close is harmless.
     */
    private void unregister() {
        if (networkingHandler != null) {
            synchronized (mLock) {
                if (isRegistering) {
                    if (context != null) {
                        Context context = this.context.getApplicationContext();
                        NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context);
                        networkConnectivityListener.stopListening();
                        networkConnectivityListener.unregisterHandler(networkingHandler);
                        isRegistering = false;
                    }

                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized (mLock) {
            // Messages that arrive after unregister are dropped because isRegistering is already
            // false.
            if (isRegistering && msg.what == NETWORKING_LISTENER) {
                NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context.getApplicationContext());
                NetworkConnectivityListener.State state = networkConnectivityListener.getState();

                // Any state other than CONNECTED ends the request: the interrupt wakes a pending
                // delay sleep, and abortConnection disconnects the connection from another thread.
                if (state != NetworkConnectivityListener.State.CONNECTED) {
                    interruptThread();
                    abortConnection();
                }
            }
        }
        // Returning true tells the Handler the message is consumed, so it is not passed on to the
        // Handler's own handleMessage.
        return true;
    }

    @Override
    public boolean close() {
        unregister();
        handlerThread.quit();
        return super.close();
    }

    public void finalize() throws Throwable {
        context = null;
        super.finalize();
    }

}
