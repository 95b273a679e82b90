/*
 * Common constructor for the app's SQLite helpers.
 */
package com.norrodor.adverdriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base helper for the app's database: subclasses create and upgrade the tables.
 */
public abstract class AbstractSQLiteHelper extends SQLiteOpenHelper {

    public AbstractSQLiteHelper(Context context, String name, int version) {
        // A null cursor factory makes the database use default cursors.
        super(context, name, null, version);
    }
}
