/*
 * Adds background execution and result callbacks on top of HttpClient. start either runs the
 * request on a new worker thread or, after setAsync(false), runs it on the caller. Either way the
 * path is _httpRequest, then execute with its optional sleep, then HttpClient.execute, and the
 * outcome goes through notifySuccess or notifyError to the AsyncHttpClientProtocol. Callbacks are
 * posted to the main thread when the client was built there; otherwise they run on the worker.
 * mLock guards the protocol reference and the worker thread field that close and interruptThread
 * use to cancel.
 */
package com.norrodor.adverdriver.datalayer.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AsyncHttpClient extends HttpClient {

    /**
     * Null when the client was built off the main thread, which makes runCodeInUIThread run
     * callbacks inline.
     */
    protected final Handler handlerUIThread;
    protected AsyncHttpClientProtocol asyncHttpClientProtocol;
    private final Object mLock = new Object();
    private Thread thread;
    /**
     * Cap in milliseconds on any pre-request sleep: a delay of 45000 sleeps only 30000.
     */
    protected final int MAX_SLEEP_DELAY = 30000;
    private boolean isAsync = true;
    protected AsyncHttpClient mThis;
    /**
     * Default pause in milliseconds, used when execute gets no positive delay; the initial -1
     * means no pause.
     */
    private int sleep = -1;

    public AsyncHttpClient() {
        if (isMainThread())
            handlerUIThread = new Handler();
        else
            handlerUIThread = null;

        mThis = this;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    public int getSleep() {
        return sleep;
    }

    protected boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public void setAsyncHttpClientProtocol(AsyncHttpClientProtocol asyncHttpClientProtocol) {
        synchronized (mLock) {
            this.asyncHttpClientProtocol = asyncHttpClientProtocol;
        }
    }

    public void runCodeInUIThread(Runnable runnableCode) {
        if (handlerUIThread != null) {
            handlerUIThread.post(runnableCode);
        } else {
            runnableCode.run();
        }
    }

    protected void notifySuccess(final String response) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                // The null check and the callback both run under mLock, so once close has cleared
                // the protocol no callback fires; the monitor is reentrant, so a callback may call
                // start again on this thread.
                synchronized (mLock) {
                    if (mThis.asyncHttpClientProtocol != null)
                        mThis.asyncHttpClientProtocol.onSuccess(mThis, response);
                }
            }
        });
    }

    protected void notifyError(final IOException ex) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mThis.asyncHttpClientProtocol != null)
                        mThis.asyncHttpClientProtocol.onError(mThis, ex);
                }
            }
        });
    }

    /**
     * A null protocol keeps the one already set; each call overwrites thread, so interruptThread
     * only reaches the most recently started worker.
     */
    protected void start(final String url, final String method, final int delay, AsyncHttpClientProtocol asyncHttpClientProtocol) {

        if (asyncHttpClientProtocol != null)
            setAsyncHttpClientProtocol(asyncHttpClientProtocol);

        if (isAsync) {
            synchronized (mLock) {
                // The field is assigned and the thread started under mLock, so the worker's own
                // clearing block waits until the field holds this thread.
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _httpRequest(url, method, delay);

                        synchronized (mLock) {
                            // Cleared under the lock so interruptThread skips a thread that has
                            // finished, but not when a callback already started the next request.
                            if (thread == Thread.currentThread())
                                thread = null;
                        }

                    }
                });

                thread.start();
            }
        } else {
            _httpRequest(url, method, delay);
        }
    }

    /**
     * An InterruptedException from the delay sleep becomes an IOException carrying
     * NETWORK_IS_UNREACHABLE, so a cancelled request reaches the listener only through onError.
     */
    private void _httpRequest(String url, String method, int delay) {
        try {
            // Dispatching through mThis reaches subclass overrides, such as the connectivity
            // registration in AndroidHttpClient.
            String response = mThis.execute(url, method, delay);
            notifySuccess(response);
        } catch (IOException e) {
            notifyError(e);
        } catch (InterruptedException e) {
            notifyError(new IOException(NETWORK_IS_UNREACHABLE));
        }
    }

    /**
     * An explicit delay wins over the sleep field: delay 500 with sleep 2000 pauses 500, delay 0
     * with sleep 2000 pauses 2000, and two non-positive values mean no pause.
     */
    public String execute(String url, String method, int delay) throws IOException, InterruptedException {

        if (delay > 0) {
            sleep(delay);
        } else if (sleep > 0) {
            sleep(sleep);
        }

        // HttpClient.execute is synchronized on the client, so requests from several started
        // threads run one at a time.
        return super.execute(url, method);
    }

    protected void sleep(int delay) throws InterruptedException {
        if (delay > 0)
            Thread.sleep(delay > MAX_SLEEP_DELAY ? MAX_SLEEP_DELAY : delay);
    }

    /**
     * The protocol is cleared first, so callbacks that are already posted or running find null and
     * report nothing.
     */
    public boolean close() {
        setAsyncHttpClientProtocol(null);
        interruptThread();
        return super.close();
    }

    protected void interruptThread() {
        synchronized (mLock) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }

    public boolean isAsync() {
        return isAsync;
    }
}
