/*
 * Stores notifications, each a header, a message and an insert time, in the local notifications
 * table and passes them through Android Parcels. fillCursor and getContentValues map these three
 * fields plus the id to and from table rows. The parcel methods write and read the fields in one
 * fixed order after the base class data.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrodor.adverdriver.helper.DateUtils;

import java.text.ParseException;

public class Notification extends DAOEntityObject {
    public static final String TABLE_NAME = "notifications";
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
    public String header;
    public String message;
    public String insert_at;

    public Notification() {
        super();
    }

    public Notification(Parcel in) {
        super(in);
    }

    public Notification(SQLiteDatabase db) {
        super(db);
    }

    public Notification(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void fillCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(this.getPrimaryKey()));

        this.header = cursor.getString(cursor.getColumnIndex("header"));
        this.message = cursor.getString(cursor.getColumnIndex("message"));
        this.insert_at = cursor.getString(cursor.getColumnIndex("insert_at"));
    }

    @Override
    public String getTableName() {
        return Notification.TABLE_NAME;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The id is put only when it is positive, so SQLite assigns _id to a new notification.
        if (this.id > 0) {
            values.put("_id", this.id);
        }
        values.put("header", this.header);
        values.put("message", this.message);
        values.put("insert_at", this.insert_at);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as readFromParcel, after the base class data.
        super.writeToParcel(dest, flags);
        dest.writeString(this.header);
        dest.writeString(this.message);
        dest.writeString(this.insert_at);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.header = in.readString();
        this.message = in.readString();
        this.insert_at = in.readString();
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Notification.TABLE_NAME);
        Notification.createTable(db);
    }

    /**
     * A change of version discards all stored notifications and recreates the table empty.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Notification.TABLE_NAME);
        Notification.createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE IF NOT EXISTS " + Notification.TABLE_NAME + " (");
        b.append("_id integer primary key,");
        // header and message are not null, so inserting a notification with either of them null
        // fails.
        b.append("header             text not null,");
        b.append("message            text not null,");
        b.append("insert_at          text default null)");
        db.execSQL(b.toString());
    }

    /**
     * Formats insert_at for display. On a parse failure it prints the stack trace and returns an
     * empty string.
     */
    public String getCreateDate() {
        String result = "";
        try {
            result = DateUtils.formatMySqlDateTime(this.insert_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

}
