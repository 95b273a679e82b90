/*
 * Keeps one unread chat message count per driver campaign in the SQLite table chat_counter, keyed
 * by driver_campaign_id instead of a generated id. The key overrides route the base class's id
 * accessors to driverCampaignId, and getContentValues always includes the key. pushUnreadCount
 * loads or creates a row, increments it and saves it, while resetUnreadCount zeroes the row with a
 * plain UPDATE; the object can also be passed through Parcels.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

public class ChatCounter extends DAOEntityObject {
    public ChatCounter() {
    }

    public ChatCounter(Parcel parcel) {
        super(parcel);
    }

    public ChatCounter(SQLiteDatabase database) {
        super(database);
    }

    public ChatCounter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void fillCursor(Cursor cursor) {
        this.driverCampaignId = cursor.getLong(cursor.getColumnIndex("driver_campaign_id"));
        this.unreadCount      = cursor.getInt(cursor.getColumnIndex("unread_count"));
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static final String TABLE_NAME = "chat_counter";

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // The key is always written, even when 0, because the row key is driverCampaignId rather
        // than an id assigned by the database.
        contentValues.put("driver_campaign_id", driverCampaignId);
        contentValues.put("unread_count", unreadCount);
        return contentValues;
    }

    /**
     * Together with getId and setId below, this makes driverCampaignId the row key, matching the
     * primary key column made in createTable.
     */
    @Override
    public String getPrimaryKey() {
        return "driver_campaign_id";
    }

    @Override
    public long getId() {
        return driverCampaignId;
    }

    @Override
    public void setId(long _id) {
        driverCampaignId = _id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(driverCampaignId);
        dest.writeInt(unreadCount);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        driverCampaignId = in.readLong();
        unreadCount      = in.readInt();
    }

    public static final Parcelable.Creator<ChatCounter> CREATOR
            = new Parcelable.Creator<ChatCounter>() {
        @Override
        public ChatCounter createFromParcel(Parcel source) {
            return new ChatCounter(source);
        }

        @Override
        public ChatCounter[] newArray(int size) {
            return new ChatCounter[size];
        }
    };

    public long driverCampaignId;
    public int unreadCount;

    public static void onCreate(SQLiteDatabase db){
        // DROP TABLE
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // CREATE TABLE
        createTable(db);
    }

    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion){
        // DROP TABLE
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // CREATE TABLE
        createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + "driver_campaign_id integer primary key,"
                        + "unread_count integer DEFAULT 0)");
    }

    /**
     * Returns the count after adding one, e.g. no stored row gives 1 and a stored 4 gives 5; any
     * exception is printed and -1 is returned instead.
     */
    public static int pushUnreadCount(SQLiteDatabase database, long driver_campaign_id) {
        int result = -1;
        try {
            ChatCounter chatCounter = DAOEntityObject.find(ChatCounter.class, database, String.valueOf(driver_campaign_id));
            if (chatCounter == null) {
                chatCounter = new ChatCounter();
                chatCounter.setDatabase(database);
                chatCounter.driverCampaignId = driver_campaign_id;
                chatCounter.unreadCount      = 0;
            }
            // The database is attached only for save and detached afterwards, so the counter keeps
            // no reference to it.
            chatCounter.setDatabase(database);
            chatCounter.unreadCount++;
            chatCounter.save();
            chatCounter.setDatabase(null);
            result = chatCounter.unreadCount;
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }
    /**
     * Only changes an existing row; when none exists nothing is created, and the next push starts
     * from 0 and returns 1.
     */
    public static void resetUnreadCount(SQLiteDatabase database, long driver_campaign_id) {
        database.execSQL("UPDATE "+TABLE_NAME+" SET unread_count = 0 WHERE driver_campaign_id = " + driver_campaign_id);
    }
}
