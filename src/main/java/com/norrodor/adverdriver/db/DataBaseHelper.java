/*
 * Builds and migrates the app's SQLite database by passing the open SQLiteDatabase to a static
 * onCreate or onUpdate on each of eight entity classes in turn. The helper itself runs no SQL. It
 * only hands over the database, and on upgrade both version numbers, to those methods in the same
 * fixed order.
 */
package com.norrodor.adverdriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.ChatCounter;
import com.norrodor.adverdriver.datalayer.entity.City;
import com.norrodor.adverdriver.datalayer.entity.Message;
import com.norrodor.adverdriver.datalayer.entity.News;
import com.norrodor.adverdriver.datalayer.entity.Notification;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;

public class DataBaseHelper extends AbstractSQLiteHelper {

    public static final String DB_NAME = "AdverDriver.db";
    /**
     * Schema version passed to the base helper together with DB_NAME; onUpgrade forwards the old
     * and new values unchanged to every entity.
     */
    public static final int DB_VERSION = 8;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Campaign.onCreate(db);
        Message.onCreate(db);
        RoutePoint.onCreate(db);
        Session.onCreate(db);
        ChatCounter.onCreate(db);
        News.onCreate(db);
        Notification.onCreate(db);
        City.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Campaign.onUpdate(db, oldVersion, newVersion);
        Message.onUpdate(db, oldVersion, newVersion);
        RoutePoint.onUpdate(db, oldVersion, newVersion);
        Session.onUpdate(db, oldVersion, newVersion);
        ChatCounter.onUpdate(db, oldVersion, newVersion);
        News.onUpdate(db, oldVersion, newVersion);
        Notification.onUpdate(db, oldVersion, newVersion);
        City.onUpdate(db, oldVersion, newVersion);
    }
}
