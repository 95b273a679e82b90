/*
 * Stores one recorded GPS position of a session in the route_point SQLite table and passes it
 * across Parcel boundaries. Rows are written through getContentValues and read back through
 * fillCursor, and both use the column names created in createTable. writeToParcel and
 * readFromParcel copy the same fields in one fixed order, after the base-class fields. Static
 * helpers rebuild the table, list the points of one session and count them.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RoutePoint extends DAOEntityObject
{
	public static final String TABLE_NAME = "route_point";

    public double latitude, longitude;
    public long session_id;
    public long tariff_zone_id;
    public long driver_campaign_id;
    public String insert_at;
    /**
     * Held as a byte but stored in an integer column that defaults to 0.
     */
    public byte stopover;

    /**
     * A Parcel is read back by position, so the field order here must match readFromParcel
     * exactly. A new field has to go in at the same place in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(session_id);
        dest.writeLong(tariff_zone_id);
        dest.writeLong(driver_campaign_id);
        dest.writeString(insert_at);
        dest.writeByte(stopover);
    }

    @Override
    protected void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);
        latitude = source.readDouble();
        longitude = source.readDouble();
        session_id = source.readLong();
        tariff_zone_id = source.readLong();
        driver_campaign_id = source.readLong();
        insert_at = source.readString();
        stopover = source.readByte();
    }

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public RoutePoint createFromParcel(Parcel in)
		{
			return new RoutePoint(in);
		}

		public RoutePoint[] newArray(int size)
		{
			return new RoutePoint[size];
		}
	};

	public RoutePoint()
	{
	}

	public RoutePoint(Parcel source)
	{
		super(source);
	}

	public RoutePoint(SQLiteDatabase db)
    {
        super(db);
    }

    public RoutePoint(Cursor c)
    {
        super(c);
    }

	/**
	 * Column names must match the schema in createTable. stopover is read as an int and narrowed
	 * to a byte, so a stored 256 would come back as 0.
	 */
	@Override
	public void fillCursor(Cursor c)
	{
		super.id = c.getLong(c.getColumnIndex(getPrimaryKey()));
        latitude = c.getDouble(c.getColumnIndex("latitude"));
        longitude = c.getDouble(c.getColumnIndex("longitude"));
        session_id = c.getLong(c.getColumnIndex("session_id"));
        tariff_zone_id = c.getLong(c.getColumnIndex("tariff_zone_id"));
        driver_campaign_id = c.getLong(c.getColumnIndex("driver_campaign_id"));
        insert_at = c.getString(c.getColumnIndex("insert_at"));
        stopover = (byte) c.getInt(c.getColumnIndex("stopover"));
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public ContentValues getContentValues()
	{
        ContentValues cv = new ContentValues();
        // An id of 0 or less is left out so that SQLite assigns _id on insert, because an integer
        // primary key column takes the row id.
        if(id > 0)
            cv.put(getPrimaryKey(), id);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("session_id", session_id);
        cv.put("tariff_zone_id", tariff_zone_id);
        cv.put("driver_campaign_id", driver_campaign_id);
        cv.put("insert_at", insert_at);
        cv.put("stopover", stopover);
		return cv;
	}

    /**
     * Drops any existing table first, so creation always starts from an empty route_point table
     * and any stored points are discarded.
     */
    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    /**
     * Both version numbers are ignored. Every upgrade drops and rebuilds the table, so all of its
     * rows are lost.
     */
    public static void onUpdate(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    private static void createTable(SQLiteDatabase database)
    {
        assert database != null;
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id integer primary key,"
                + "latitude real not null,"
                + "longitude real not null,"
                + "session_id integer not null,"
                + "tariff_zone_id integer default null,"
                + "driver_campaign_id integer not null,"
                + "insert_at text,"
                + "stopover integer default 0" + ")");

        // These are plain CREATE INDEX statements without IF NOT EXISTS. They succeed after the
        // DROP TABLE above because dropping a table in SQLite also drops its indexes.
        database.execSQL("CREATE INDEX " + "session_idx ON " + TABLE_NAME + " (session_id)");
        database.execSQL("CREATE INDEX " + "tariff_zone_idx ON " + TABLE_NAME + " (tariff_zone_id)");
        database.execSQL("CREATE INDEX " + "driver_campaign_idx_2 ON " + TABLE_NAME + " (driver_campaign_id)");
    }

    /**
     * Returns an empty list instead of throwing when fetchAll fails, so a caller cannot tell a
     * failed query from a session with no points.
     */
    public static List<RoutePoint> getPointsBySessionId(SQLiteDatabase db, long session_id) {
        List<RoutePoint> routePointList;
        try {
            routePointList = RoutePoint.fetchAll(RoutePoint.class, db, "session_id = ?", new String[]{String.valueOf(session_id)}, null);
        } catch (Exception e) {
            e.printStackTrace();
            routePointList = new ArrayList<>(0);
        }
        return routePointList;
    }

    public static long getCountPoints(SQLiteDatabase db, long forSessionId)
    {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even for an unknown
        // session, and the result is then 0.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " where session_id = '" + forSessionId + "'";
        Cursor mCount = db.rawQuery(countQuery, null);
        mCount.moveToFirst();
        // The count is read as an int and widened to a long on return.
        int count = mCount.getInt(0);
        mCount.close();
        return count;
    }

}
