/*
 * Maps a city, an id and a name, to the SQLite table city and to Parcels; the table is dropped and
 * rebuilt whenever onCreate or onUpdate runs, so stored cities do not survive either call.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

public class City extends DAOEntityObject {

    public City() { }
    public City(Parcel in) {
        super(in);

    }

    public City(SQLiteDatabase db) {
        super(db);
    }
    public City(Cursor c) { super(c); }

    public String name;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are parcelled before name, and readFromParcel keeps the same order.
        super.writeToParcel(dest, flags);

        dest.writeString(name);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        name = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    @Override
    public void fillCursor(Cursor c) {
        // Columns are looked up by name, so the cursor must include both the key column and name.
        id   = c.getLong(c.getColumnIndex(getPrimaryKey()));
        name = c.getString(c.getColumnIndex("name"));
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues c = new ContentValues();

        // The key goes in only when id is positive, so a new city without an id leaves key
        // assignment to SQLite's integer primary key.
        if (id > 0) {
            c.put(getPrimaryKey(), id);
        }

        c.put("name", name);

        return c;
    }

    public static final String TABLE_NAME = "city";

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

        // name is declared not null, so saving a City whose name is null fails at the database.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id integer primary key,"
                + "name text not null)");
    }
}
