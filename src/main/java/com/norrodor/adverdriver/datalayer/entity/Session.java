/*
 * Records one driving session of a driver campaign: its start and end time, the distance traveled
 * and the amount earned. Sessions are stored in the session table and can be passed through
 * Parcels. A session whose end_time is null counts as still active, and getLastActiveSession picks
 * the newest such row by _id. getCampaign opens the shared database through DatabaseManager, looks
 * up the campaign for this session's driver_campaign_id, and closes the database again.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrodor.adverdriver.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class Session extends DAOEntityObject
{
	public static final String TABLE_NAME = "session";
    public String start_time;
    public String end_time;
    public float traveled;
    public float earned;
    public long driver_campaign_id;

	/**
	 * Must stay in the same order as readFromParcel, after the base-class fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeFloat(traveled);
        dest.writeFloat(earned);
        dest.writeLong(driver_campaign_id);
	}

	@Override
	protected void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
        start_time = source.readString();
        end_time = source.readString();
        traveled = source.readFloat();
        earned = source.readFloat();
        driver_campaign_id = source.readLong();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Session createFromParcel(Parcel in)
		{
			return new Session(in);
		}

		public Session[] newArray(int size)
		{
			return new Session[size];
		}
	};

	public Session()
	{
	}

	public Session(Parcel source)
	{
		super(source);
	}
	
	public Session(SQLiteDatabase db)
    {
        super(db);
    }

	public Session(Cursor c)
    {
        super(c);
    }

	@Override
	public void fillCursor(Cursor c)
	{
		super.id = c.getLong(c.getColumnIndex(getPrimaryKey()));
		start_time = c.getString(c.getColumnIndex("start_time"));
		end_time = c.getString(c.getColumnIndex("end_time"));
		traveled = c.getFloat(c.getColumnIndex("traveled"));
        earned = c.getFloat(c.getColumnIndex("earned"));
        driver_campaign_id = c.getLong(c.getColumnIndex("driver_campaign_id"));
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
		// Leaving out a non-positive id lets SQLite assign _id on insert.
		if(super.id > 0)
			cv.put(getPrimaryKey(), id);
		cv.put("start_time", start_time);
		cv.put("end_time", end_time);
		cv.put("traveled", traveled);
		cv.put("earned", earned);
		cv.put("driver_campaign_id", driver_campaign_id);
		return cv;
	}

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    /**
     * The version numbers are not used. An upgrade drops the table with all its sessions and
     * recreates it empty.
     */
    public static void onUpdate(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    private static void createTable(SQLiteDatabase database)
    {
        assert database != null;
        // end_time has no declared type and defaults to null, and a null end_time is what
        // getLastActiveSession treats as an unfinished session.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id integer primary key,"
                + "driver_campaign_id integer NOT NULL,"
                + "start_time text not null,"
                + "end_time default null,"
                + "traveled real not null default 0,"
                + "earned real not null default 0" + ")");
        database.execSQL("CREATE INDEX " + "driver_campaign_idx_3 ON " + TABLE_NAME + "(driver_campaign_id)");
    }

    /**
     * Returns null both when the query throws and when the campaign has no open session. If
     * several sessions are open, the one with the highest _id is returned because of the
     * descending order.
     */
    public static Session getLastActiveSession(SQLiteDatabase db, long driver_campaign_id)
    {
        Session session = null;
        Cursor cursor;
        try {
            cursor = fetchAllCursor(Session.class, db, "end_time IS NULL AND driver_campaign_id = ?", new String[]{String.valueOf(driver_campaign_id)}, "_id DESC");
        } catch (Exception e) {
            return session;
        }

        // Only the first row is used. The cursor is closed here because it never leaves this
        // method.
        if (cursor.moveToFirst())
            session = new Session(cursor);
        cursor.close();
        return session;
    }

    public Campaign getCampaign()
    {
        // The exception from fetchAll is caught before closeDatabase runs, so every openDatabase
        // here is matched by a close.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        List<Campaign> campaignList = new ArrayList<>(0);
        try {
            campaignList = Campaign.fetchAll(Campaign.class, db, "driver_campaign_id = ?", new String[]{String.valueOf(driver_campaign_id)}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();

        Campaign campaign = null;
        // Returns null when no campaign matches. If several match, the first in query order is
        // taken.
        if(campaignList.size() > 0)
            campaign = campaignList.get(0);
        return campaign;
    }
}
