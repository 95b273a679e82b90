/*
 * Holds a campaign record together with driver-campaign progress and payment amounts and two Photo
 * objects, copied to Parcels and cached in the SQLite table campaign. Parcel writes and reads list
 * the fields in one fixed order, while fillCursor and getContentValues map them to columns,
 * flattening each Photo into original and mini columns and storing description under the column
 * text. Display helpers turn status codes, dates, rates and sizes into Russian UI strings, and the
 * static formatters and SetWaitPhoto work without an instance.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class Campaign extends DAOEntityObject {
    /**
     * Status codes compared against status; getStatusFormatted has a label for each, and done and
     * finished share a label and both count in isDone.
     */
    public static final String STATUS_READY_TO_ACCEPT = "ready_to_accept";
    public static final String STATUS_WAITING_REVIEW  = "waiting_review";
    public static final String STATUS_IN_REVIEW       = "in_review";
    public static final String STATUS_ACTIVE          = "active";
    public static final String STATUS_CANCEL          = "cancel";
    public static final String STATUS_DONE            = "done";
    public static final String STATUS_WAIT            = "wait";
    public static final String STATUS_ACCEPT          = "accept";

    public static final String STATUS_FINISHED        = "finished";

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    /**
     * Character limit used by getShortDescription before it appends an ellipsis.
     */
    public static final int SHORT_DESCRIPTION_LENGTH = 200;

    public Campaign() { }
    public Campaign(Parcel in) { super(in); }
    public Campaign(SQLiteDatabase db){super(db);}
    public Campaign(Cursor c) { super(c); }

    public int owner_id;
    public String name;
    public float cost_per_unit_base;
    public float nightly_rate;
    public String start_time;
    public String end_time;
    public String description;
    public String status;
    public String cancel_reason;
    public String sticker_place;
    public int sticker_size_w;
    public int sticker_size_h;
    public int admin_id;
    public String insert_at;
    public String update_at;
    public Photo photo;
    public Photo variant;
    /**
     * isAcceptedCampaign treats any positive value as accepted, whatever status says, and
     * SetWaitPhoto selects rows by this column.
     */
    public long driver_campaign_id;
    public float traveled;
    public double earned;
    /** Не оплачено, но ожидает оплаты */
    public double no_paid;
    /** В процессе оплаты */
    public double paiding;
    /** Признак того, что для данной дриверкампании необходимо ожидать загрузки фото */
    public byte wait_photo;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, then this class's fields; readFromParcel reads the same sequence, so
        // a new field must be added at the same position in both.
        super.writeToParcel(dest, flags);

        dest.writeInt(owner_id);
        dest.writeString(name);
        dest.writeFloat(cost_per_unit_base);
        dest.writeFloat(nightly_rate);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(sticker_place);
        dest.writeInt(sticker_size_w);
        dest.writeInt(sticker_size_h);
        dest.writeInt(admin_id);
        dest.writeString(insert_at);
        dest.writeString(update_at);
        // cancel_reason is written after update_at, not beside status, and readFromParcel mirrors
        // that position.
        dest.writeString(cancel_reason);
        dest.writeParcelable(photo, DEFAULT_PARCELABLE_FLAG);
        dest.writeParcelable(variant, DEFAULT_PARCELABLE_FLAG);
        dest.writeLong(driver_campaign_id);
        dest.writeFloat(traveled);
        dest.writeDouble(earned);
        dest.writeDouble(no_paid);
        dest.writeDouble(paiding);
        dest.writeByte(wait_photo);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        owner_id                = in.readInt();
        name                    = in.readString();
        cost_per_unit_base      = in.readFloat();
        nightly_rate            = in.readFloat();
        start_time              = in.readString();
        end_time                = in.readString();
        description             = in.readString();
        status                  = in.readString();
        sticker_place           = in.readString();
        sticker_size_w          = in.readInt();
        sticker_size_h          = in.readInt();
        admin_id                = in.readInt();
        insert_at               = in.readString();
        update_at               = in.readString();
        cancel_reason           = in.readString();
        // Photo's class loader lets the nested parcelables be rebuilt; either comes back null if
        // null was written.
        photo                   = in.readParcelable(Photo.class.getClassLoader());
        variant                 = in.readParcelable(Photo.class.getClassLoader());
        driver_campaign_id      = in.readLong();
        traveled                = in.readFloat();
        earned                  = in.readDouble();
        no_paid                 = in.readDouble();
        paiding                 = in.readDouble();
        wait_photo              = in.readByte();
    }

    /**
     * Reformats start_time through DateUtils, falling back to the raw string when it cannot be
     * parsed.
     */
    public String getStartDateFormatted(){
        String result;
        try {
            result = DateUtils.formatMySqlDateTime(start_time);
        } catch (ParseException e) {
            result = start_time;
        }
        return result;
    }

    /**
     * Same as getStartDateFormatted but for end_time, returning it unchanged on a parse failure.
     */
    public String getEndDateFormatted(){
        String result;
        try {
            result = DateUtils.formatMySqlDateTime(end_time);
        } catch (ParseException e) {
            result = end_time;
        }
        return result;
    }

    /**
     * Whole values drop the fraction and others show one decimal in the default locale: 4.0 gives
     * "4 балл/км" and 2.75 rounds to 2.8.
     */
    public String getCostPerKmFormatted(){
        if  (cost_per_unit_base % 1 == 0) {
            return String.format("%.0f балл/км", cost_per_unit_base);
        }
        return String.format("%.1f балл/км", cost_per_unit_base);
    }

    /**
     * description must be non-null; text longer than 200 characters is cut to its first 200 and
     * gets "...", so a 250-character text becomes 203 characters, while 200 or fewer are returned
     * unchanged.
     */
    public String getShortDescription(){
        return description.length() > SHORT_DESCRIPTION_LENGTH
                ? description.substring(0, SHORT_DESCRIPTION_LENGTH)
                    + "..." : description;
    }

    public String getIdentifierFormatted() {
        return String.format("ID: %d", id);
    }

    /**
     * Maps each known status code to its Russian label and returns any other code unchanged;
     * status must be non-null because a switch on a null String throws.
     */
    public String getStatusFormatted() {
        String result = status;

        switch (status) {
            case STATUS_READY_TO_ACCEPT: { result = "Ожидает начала"; break; }
            case STATUS_WAIT: { result = "Ваша заявка на рассмотрении"; break; }
            case STATUS_WAITING_REVIEW: {result = "Ожидает проверки модератором";break;}
            case STATUS_IN_REVIEW: {result = "Проверяется модератором"; break;}
            case STATUS_ACTIVE: { result = "Активен"; break; }
            case STATUS_CANCEL: { result = "Отменен"; break; }
            case STATUS_DONE: { result = "Выполнен"; break; }
            case STATUS_ACCEPT: { result = "Заявка одобрена. Ожидаем старта."; break; }
            case STATUS_FINISHED: {result = "Выполнен"; break; }
        }
        return result;
    }

    /**
     * Always two decimals in the default locale, e.g. 1.5 becomes 1.50 with a point separator.
     */
    public String getNightlyRateFormatted() {
        return String.format("%.2f", nightly_rate);
    }

    /**
     * Formats insert_at with the same raw-string fallback as the other date getters.
     */
    public String getCreateDateFormatted() {
        String result;
        try {
            result = DateUtils.formatMySqlDateTime(insert_at);
        } catch (ParseException e) {
            result = insert_at;
        }
        return result;
    }

    /**
     * Width then height, e.g. 60 and 40 give "60x40".
     */
    public String getStickerSizeFormatted() {
        return String.format("%dx%d", sticker_size_w, sticker_size_h);
    }

    /**
     * Looks only at driver_campaign_id, independent of status; isAccepted instead checks the
     * accept status.
     */
    public boolean isAcceptedCampaign() {
        return driver_campaign_id > 0;
    }
    /**
     * Equivalent to isActive() || isDone(); like the other status checks it needs a non-null
     * status.
     */
    public boolean isActiveOrDone() {
        return status.equals(Campaign.STATUS_ACTIVE) || status.equals(Campaign.STATUS_FINISHED) || status.equals(Campaign.STATUS_DONE);
    }
    public boolean isActive() {
        return status.equals(Campaign.STATUS_ACTIVE);
    }
    public boolean isDone() {
        return status.equals(Campaign.STATUS_DONE) || status.equals(Campaign.STATUS_FINISHED);
    }
    public boolean isCancel() {
        return status.equals(Campaign.STATUS_CANCEL);
    }
    public boolean isAccepted() {
        return status.equals(Campaign.STATUS_ACCEPT);
    }
    public boolean isWait() {
        return status.equals(Campaign.STATUS_WAIT);
    }

    /**
     * Drops any existing table before creating it, so every cached campaign is lost.
     */
    public static void onCreate(SQLiteDatabase db) {
        // DROP TABLE
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // CREATE TABLE
        createTable(db);
    }

    /**
     * Whatever the versions, the table is rebuilt empty exactly as in onCreate.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TABLE
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // CREATE TABLE
        createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;

        // Column names here must match those in fillCursor and getContentValues; description lives
        // in the column text, each Photo is split into _original and _mini columns, and the money
        // and distance columns and wait_photo default to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id integer primary key,"
                + "owner_id integer,"
                + "name text,"
                + "cost_per_unit_base real,"
                + "nightly_rate real,"
                + "start_time text,"
                + "end_time text,"
                + "text text,"
                + "status text,"
                + "cancel_reason text,"
                + "sticker_place text,"
                + "sticker_size_w integer,"
                + "sticker_size_h integer,"
                + "admin_id integer,"
                + "insert_at text,"
                + "update_at text,"
                + "driver_campaign_id integer,"
                + "traveled real default 0,"
                + "earned real default 0,"
                + "no_paid real default 0,"
                + "paiding real default 0,"
                + "photo_original text,"
                + "photo_mini text,"
                + "variant_original text,"
                + "variant_mini text,"
                + "wait_photo integer default 0)");
    }

    @Override
    public void fillCursor(Cursor c) {
        // Every column is looked up by name through getColumnIndex, so the query must select all
        // of these columns.
        id                = c.getLong(c.getColumnIndex(getPrimaryKey()));
        owner_id          = c.getInt(c.getColumnIndex("owner_id"));
        name              = c.getString(c.getColumnIndex("name"));
        cost_per_unit_base= c.getFloat(c.getColumnIndex("cost_per_unit_base"));
        nightly_rate      = c.getFloat(c.getColumnIndex("nightly_rate"));
        start_time        = c.getString(c.getColumnIndex("start_time"));
        end_time          = c.getString(c.getColumnIndex("end_time"));
        description       = c.getString(c.getColumnIndex("text"));
        status            = c.getString(c.getColumnIndex("status"));
        cancel_reason     = c.getString(c.getColumnIndex("cancel_reason"));
        sticker_place     = c.getString(c.getColumnIndex("sticker_place"));
        sticker_size_w    = c.getInt(c.getColumnIndex("sticker_size_w"));
        sticker_size_h    = c.getInt(c.getColumnIndex("sticker_size_h"));
        admin_id          = c.getInt(c.getColumnIndex("admin_id"));
        insert_at         = c.getString(c.getColumnIndex("insert_at"));
        update_at         = c.getString(c.getColumnIndex("update_at"));
        driver_campaign_id= c.getLong(c.getColumnIndex("driver_campaign_id"));
        traveled          = c.getFloat(c.getColumnIndex("traveled"));
        earned            = c.getDouble(c.getColumnIndex("earned"));
        no_paid           = c.getDouble(c.getColumnIndex("no_paid"));
        paiding           = c.getDouble(c.getColumnIndex("paiding"));

        // Both Photo objects are always created, even when their columns are NULL, so callers get
        // a Photo with null strings rather than a null photo.
        photo             = new Photo();
        photo.original    = c.getString(c.getColumnIndex("photo_original"));
        photo.mini        = c.getString(c.getColumnIndex("photo_mini"));

        variant           = new Photo();
        variant.original  = c.getString(c.getColumnIndex("variant_original"));
        variant.mini      = c.getString(c.getColumnIndex("variant_mini"));

        // Stored as an integer and narrowed back to a byte here.
        wait_photo        = (byte)c.getInt(c.getColumnIndex("wait_photo"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv  = new ContentValues();

        // The key is added only for a positive id, so a new campaign lets SQLite assign the
        // integer primary key.
        if (id > 0) {
            cv.put(getPrimaryKey(), id);
        }

        cv.put("owner_id", owner_id);
        cv.put("name", name);
        cv.put("cost_per_unit_base", cost_per_unit_base);
        cv.put("nightly_rate", nightly_rate);
        cv.put("start_time", start_time);
        cv.put("end_time", end_time);
        cv.put("text", description);
        cv.put("status", status);
        cv.put("cancel_reason", cancel_reason);
        cv.put("sticker_place", sticker_place);
        cv.put("sticker_size_w", sticker_size_w);
        cv.put("sticker_size_h", sticker_size_h);
        cv.put("admin_id", admin_id);
        cv.put("insert_at",insert_at);
        cv.put("update_at",update_at);
        // Written even when 0, so campaigns not accepted all share driver_campaign_id 0 in the
        // table.
        cv.put("driver_campaign_id", driver_campaign_id);
        cv.put("traveled", traveled);
        cv.put("earned", earned);
        cv.put("no_paid", no_paid);
        cv.put("paiding", paiding);

        // A null photo or variant leaves its two columns out of the values entirely instead of
        // writing NULL.
        if (photo != null) {
            cv.put("photo_original", photo.original);
            cv.put("photo_mini", photo.mini);
        }

        if (variant != null) {
            cv.put("variant_original", variant.original);
            cv.put("variant_mini", variant.mini);
        }

        cv.put("wait_photo", wait_photo);

        return cv;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static final String TABLE_NAME = "campaign";

    /**
     * Formats points with up to two decimals and trailing zeros dropped, plus the " балл." suffix:
     * 12.0 gives "12 балл." and 3.456 gives 3.46 with the locale's separator.
     */
    public static String pointFormatter(double val) {
        return pointFormatter(val, true);
    }

    public static String pointFormatter(double val, boolean showSuffix) {
        String textValue = "";

        if (showSuffix) {
            textValue = " " + "балл.";
        }

        // Symbols come from the default locale, so the decimal separator follows the device
        // setting.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        DecimalFormat df = new DecimalFormat("0.##", symbols);
        return df.format(val) + textValue;
    }

    public static String distanceFormatter(float traveled) {
        return distanceFormatter(traveled, true);
    }

    /**
     * Same "0.##" pattern as pointFormatter but for kilometres, e.g. 12.5f with the suffix gives
     * "12.5 км.".
     */
    public static String distanceFormatter(float traveled, boolean showSuffix) {
        String textValue = "";

        if (showSuffix) {
            textValue = " " + "км.";
        }

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        DecimalFormat df = new DecimalFormat("0.##", symbols);
        return df.format(traveled) + textValue;
    }

    /**
     * campaign must be non-null; only its driver_campaign_id is used, not its id.
     */
    public static void SetWaitPhoto(Campaign campaign, byte value){
        SetWaitPhoto(campaign.driver_campaign_id, value);
    }
    /**
     * Sets wait_photo on every row whose driver_campaign_id matches, so passing 0 reaches all
     * campaigns not accepted; when no row matches nothing changes.
     */
    public static void SetWaitPhoto(long driver_campaign_id, byte value){
        ContentValues cv = new ContentValues();
        cv.put("wait_photo", value);

        // Opens through the shared DatabaseManager and closes after the update, so each open here
        // is paired with one close.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.update(Campaign.TABLE_NAME, cv, "driver_campaign_id = ?", new String[]{String.valueOf(driver_campaign_id)});
        DatabaseManager.getInstance().closeDatabase();
    }
}
