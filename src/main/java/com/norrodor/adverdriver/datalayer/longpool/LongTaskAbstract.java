/*
 * Runs a repeating request loop: startTask sends the first request for getAction, and each reply
 * goes to _success or _error, which schedule the next request through pushDelay while isRunning
 * stays true. Subclasses supply the action name, the parameters re-added before each request in
 * preInitRequestParams, and the handling of each decoded reply in successReceivingData. An IO
 * failure sets isErrorConnection and the disableLongPool flag and reports once to the listener;
 * the next success clears both and tells the listener the connection came back. mLockObject guards
 * the running state and the flag; listenerLock guards the listener.
 */
package com.norrodor.adverdriver.datalayer.longpool;

import android.content.Context;
import android.util.Log;

import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;

public abstract class LongTaskAbstract extends WebServiceHttpClient {

    protected int repeatDelay = 1000;
    protected int repeatAfterError = 2500;
    protected OnListenerParser onListenerParser = null;
    boolean isRunning = false;
    boolean isDisableLongPool = false;
    /**
     * Set by the first IO failure so later IO failures in a row are not reported again; cleared by
     * the next success, startTask or stopTask.
     */
    protected boolean isErrorConnection = false;
    private final Object mLockObject = new Object();
    protected final Object listenerLock = new Object();

    public LongTaskAbstract(Context context) {
        super(context);
    }

    @Override
    protected void _throw(final Exception e) {
        _error(ERROR_CODE_IO_EXCEPTION, e.getMessage());
    }

    @Override
    protected void _error(final int errorCode, final String message) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    // Only IO failures are reported once per run of errors; any other error code
                    // reaches the listener every time.
                    if (errorCode == ERROR_CODE_IO_EXCEPTION) {
                        if (!isErrorConnection) {
                            isErrorConnection = true;
                            disableLongPool();
                            synchronized (listenerLock) {
                                if (onListenerParser != null)
                                    onListenerParser.errorParsingTask(LongTaskAbstract.this, errorCode, message);
                            }
                        }
                    } else {
                        synchronized (listenerLock) {
                            if (onListenerParser != null)
                                onListenerParser.errorParsingTask(LongTaskAbstract.this, errorCode, message);
                        }
                    }
                    // The retry carries the flag, so after an IO failure the next request sends
                    // disableLongPool as true.
                    synchronized (mLockObject) {
                        addDataParam("disableLongPool", isDisableLongPool);
                    }
                    setEnablePHPLog(true);
                    // Every error code leads to a retry of the same action after repeatAfterError,
                    // so the loop keeps going until stopTask.
                    pushDelay(getAction(), repeatAfterError);
                }
            }
        });
    }

    @Override
    protected void _success(Object entityObject) {
        // The flag is cleared before the next request is built, so that request sends
        // disableLongPool as false again.
        if(isErrorConnection) {
            isErrorConnection = false;
            setEnablePHPLog(true);
            enableLongPool();
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (onListenerParser != null)
                            onListenerParser.notifySuccessAfterErrorConnection(LongTaskAbstract.this);
                    }
                }
            });
        }
        if (entityObject != null) {
            successReceivingData(entityObject);
            // Re-adds the per-request parameters, such as a value successReceivingData just
            // stored, before the next push below.
            preInitRequestParams();
        } else{
            Log.d("PARSING", "_success entityObject is null");
        }
        // Stopping between request and reply ends the loop here, without another push. The check
        // and the push hold the lock that stopTask takes, so a stop cannot fall between them.
        synchronized (mLockObject) {
            if (isRunning) {
                addDataParam("disableLongPool", isDisableLongPool);
                pushDelay(getAction(), repeatDelay);
            }
        }
    }

    abstract protected void successReceivingData(Object entityObject);

    abstract protected String getAction();

    public void startTask(OnListenerParser onListenerParser) {
        synchronized (mLockObject) {
            // A second startTask while running is ignored, keeping the listener and parameters of
            // the first call.
            if (!isRunning) {
                isRunning = true;
                isErrorConnection = false;
                preInitRequestParams();
                setOnListenerParser(onListenerParser);
                addDataParam("disableLongPool", isDisableLongPool);
                push(getAction());
            }
        }
    }

    public void stopTask() {
        synchronized (mLockObject) {
            if (isRunning) {
                isRunning = false;
                setOnListenerParser(null);
                isErrorConnection = false;
                // Runs under the same lock that _success holds while it checks isRunning and
                // pushes.
                close();
            }
        }
    }

    abstract protected void preInitRequestParams();

    public int getRepeatDelay() {
        return repeatDelay;
    }

    public void setRepeatDelay(int delay) {
        this.repeatDelay = delay;
    }

    public int getRepeatAfterError() {
        return repeatAfterError;
    }

    public void setRepeatAfterError(int repeatAfterError) {
        this.repeatAfterError = repeatAfterError;
    }

    public void disableLongPool() {
        synchronized (mLockObject) {
            this.isDisableLongPool = true;
        }
    }

    public void enableLongPool() {
        synchronized (mLockObject) {
            this.isDisableLongPool = false;
        }
    }

    protected void setOnListenerParser(OnListenerParser onListenerParser) {
        synchronized (listenerLock) {
            this.onListenerParser = onListenerParser;
        }
    }

    protected OnListenerParser getOnListenerParser() {
        return onListenerParser;
    }

    public boolean isErrorConnection() {
        return isErrorConnection;
    }
}
