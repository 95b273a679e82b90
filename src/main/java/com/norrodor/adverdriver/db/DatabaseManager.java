/*
 * Shares one writable SQLiteDatabase across the app by reference counting. initializeInstance must
 * run with a helper before any getInstance; after that, each user pairs openDatabase with
 * closeDatabase. All counter and handle changes happen under the instance lock.
 */
package com.norrodor.adverdriver.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Process-wide owner of the app's single writable database. Every openDatabase adds a reference
 * and every closeDatabase removes one; the same open instance is shared while any reference is
 * held, and the database is closed when the last one goes.
 */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    private static DatabaseManager sInstance;

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter = 0;

    private DatabaseManager(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * Calling it again with the same helper keeps the current instance. A different helper
     * replaces it, closing the database the old one still held open.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (helper == null) {
            throw new IllegalArgumentException("helper is null");
        }
        // Helpers are compared by identity, so repeated initialization with the same helper keeps
        // the open handle and its count.
        if (sInstance != null && sInstance.mHelper == helper) {
            return;
        }
        if (sInstance != null) {
            sInstance.release();
        }
        sInstance = new DatabaseManager(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first");
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Counts before opening: two opens and one close leave the count at 1 and the database
        // open.
        mOpenCounter++;
        // The database is opened on the first reference; it is also reopened if someone closed
        // the shared handle behind the counter's back.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter == 0) {
            Log.w(TAG, "closeDatabase called without a matching openDatabase");
            return;
        }
        mOpenCounter--;
        // Only the last close closes the handle; clearing the field makes the next open fetch a
        // fresh one from the helper.
        if (mOpenCounter == 0 && mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    private synchronized void release() {
        // Closes whatever is open regardless of outstanding references; a failure is logged so the
        // replacement still proceeds.
        mOpenCounter = 0;
        try {
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
            }
            mHelper.close();
        } catch (RuntimeException e) {
            Log.w(TAG, "closing the replaced database failed", e);
        }
        mDatabase = null;
    }
}
