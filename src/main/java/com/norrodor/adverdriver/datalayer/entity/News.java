/*
 * Stores news items in the local news table and passes them through Android Parcels. fillCursor
 * reads a row by column name, getContentValues builds the values for an insert or an update, and
 * the parcel methods write and read the same fields in the same order after the base class data.
 * getPublishDate chooses which date to format for display.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norrodor.adverdriver.helper.DateUtils;

import java.text.ParseException;

public class News extends DAOEntityObject {
    public static final String TABLE_NAME = "news";
    public String header;
    public String short_description;
    public String text;
    public byte is_publish;
    public String insert_at;
    public String update_at;

    public News(Cursor cursor) {
        super(cursor);
    }

    public News(Parcel in) {
        super(in);
    }

    public News(SQLiteDatabase db) {
        super(db);
    }

    public News() {

    }

    @Override
    public void fillCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(this.getPrimaryKey()));

        this.header = cursor.getString(cursor.getColumnIndex("header"));
        this.short_description = cursor.getString(cursor.getColumnIndex("short_description"));
        this.text = cursor.getString(cursor.getColumnIndex("text"));
        // is_publish is stored as an integer column and narrowed to a byte here.
        this.is_publish = (byte) cursor.getInt(cursor.getColumnIndex("is_publish"));
        this.insert_at = cursor.getString(cursor.getColumnIndex("insert_at"));
        this.update_at = cursor.getString(cursor.getColumnIndex("update_at"));
    }

    @Override
    public String getTableName() {
        return News.TABLE_NAME;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The id is put only when it is positive, so SQLite assigns _id to new rows.
        if (this.id > 0) {
            values.put("_id", this.id);
        }
        values.put("header", this.header);
        values.put("short_description", this.short_description);
        values.put("text", this.text);
        values.put("is_publish", this.is_publish);
        values.put("insert_at", this.insert_at);
        values.put("update_at", this.update_at);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly, after the base class data.
        super.writeToParcel(dest, flags);
        dest.writeString(this.header);
        dest.writeString(this.short_description);
        dest.writeString(this.text);
        dest.writeByte(this.is_publish);
        dest.writeString(this.insert_at);
        dest.writeString(this.update_at);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.header = in.readString();
        this.short_description = in.readString();
        this.text = in.readString();
        this.is_publish = in.readByte();
        this.insert_at = in.readString();
        this.update_at = in.readString();
    }


    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };

    /**
     * Drops any existing table before creating it.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + News.TABLE_NAME);
        News.createTable(db);
    }

    /**
     * A change of schema version discards all stored news and recreates the table empty.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + News.TABLE_NAME);
        News.createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE IF NOT EXISTS " + News.TABLE_NAME + " (");
        b.append("_id integer primary key,");
        // header, short_description and text are not null, so inserting an item with any of them
        // null fails.
        b.append("header             text not null,");
        b.append("short_description  text not null,");
        b.append("text               text not null,");
        // is_publish defaults to 0 when it is omitted from an insert.
        b.append("is_publish         integer default 0,");
        b.append("insert_at          text default null,");
        b.append("update_at          text default null)");
        db.execSQL(b.toString());
    }

    /**
     * Formats update_at when it is non-empty and otherwise insert_at. If parsing fails, the stack
     * trace is printed and an empty string is returned instead of an exception.
     */
    public String getPublishDate() {
        String result = "";
        try {

            result = DateUtils.formatMySqlDateTime(TextUtils.isEmpty(this.update_at) ? this.insert_at :
                    this.update_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

}
