/*
 * Maps a chat message between a row of the local SQLite table, an Android Parcel and text shown to
 * the user. Rows are read by fillCursor and written through getContentValues. The attachment array
 * is packed into one text column joined by semicolons, and the sender photo is spread over two
 * columns. Messages whose text starts with a slash are treated as commands: getCommandParts splits
 * them, getMessage turns them into display text, and updateCampaignStatusByChangeStatusCommand
 * applies change_status and paid commands to the stored campaign row and the saved user info.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.helper.DateUtils;
import com.norrodor.adverdriver.helper.StringUtils;

import java.text.ParseException;

import org.json.JSONObject;

public class Message extends DAOEntityObject {
    public static final String TABLE_NAME = "chat_message";
    /**
     * Packs the attached array into the single attached column and splits it back out, so an
     * attachment value that contains a semicolon comes back as several values.
     */
    private static final char ATTACHED_SEPARATOR = ';';
    public String message;
    public int sender_id;
    public int receiver_id;
    public String status;
    public long driver_campaign_id;
    public String insert_at;
    public String update_at;
    public String micro_timestamp;
    public String sender_name;
    public Photo sender_photo;
    public String[] attached;
    /**
     * attachedIds goes only through the Parcel and has no column, so messages loaded from the
     * table do not have it set.
     */
    public int[] attachedIds;
    public byte is_push;
    /**
     * isMyMessage is written neither to the table nor to the Parcel, so it must be set again after
     * either round trip.
     */
    public boolean isMyMessage;

    public Message() {
    }

    public Message(Parcel parcel) {
        super(parcel);
    }

    public Message(Cursor cursor) {
        super(cursor);
    }

    public Message(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void fillCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(getPrimaryKey()));
        this.message = cursor.getString(cursor.getColumnIndex("message"));
        this.sender_id = cursor.getInt(cursor.getColumnIndex("sender_id"));
        this.receiver_id = cursor.getInt(cursor.getColumnIndex("receiver_id"));
        this.status = cursor.getString(cursor.getColumnIndex("status"));
        this.driver_campaign_id = cursor.getLong(cursor.getColumnIndex("driver_campaign_id"));
        this.insert_at = cursor.getString(cursor.getColumnIndex("insert_at"));
        this.update_at = cursor.getString(cursor.getColumnIndex("update_at"));
        this.micro_timestamp = cursor.getString(cursor.getColumnIndex("micro_timestamp"));
        this.sender_name = cursor.getString(cursor.getColumnIndex("sender_name"));
        // A Photo is created here even when both photo columns are null, so a message read from
        // the table never has a null sender_photo.
        this.sender_photo = new Photo();
        this.sender_photo.original = cursor.getString(cursor.getColumnIndex("sender_photo_original"));
        this.sender_photo.mini = cursor.getString(cursor.getColumnIndex("sender_photo_mini"));
        // The attached column holds the array joined with the separator, and splitting it here
        // rebuilds the array.
        this.attached = StringUtils.split(cursor.getString(cursor.getColumnIndex("attached")),
                Message.ATTACHED_SEPARATOR);

        this.is_push = (byte) cursor.getInt(cursor.getColumnIndex("is_push"));
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The primary key is put only when it is positive, so a new message with id 0 gets its _id
        // assigned by SQLite on insert, while a loaded message keeps its own row.
        if (this.id > 0) {
            values.put(this.getPrimaryKey(), this.id);
        }
        values.put("message", this.message);
        values.put("sender_id", this.sender_id);
        values.put("receiver_id", this.receiver_id);
        values.put("status", this.status);
        values.put("message", this.message);
        values.put("driver_campaign_id", this.driver_campaign_id);
        values.put("insert_at", this.insert_at);
        values.put("update_at", this.update_at);
        values.put("micro_timestamp", this.micro_timestamp);

        values.put("sender_name", this.sender_name);
        // With no photo, the two photo columns are left out of the values, so an update keeps
        // whatever those columns already held.
        if (this.sender_photo != null) {
            values.put("sender_photo_original", this.sender_photo.original);
            values.put("sender_photo_mini", this.sender_photo.mini);
        }
        values.put("attached", StringUtils.join(this.attached, Message.ATTACHED_SEPARATOR));
        values.put("is_push", this.is_push);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class data is written first and these fields follow in a fixed order, and
        // readFromParcel must read them back in exactly the same order and with the same types.
        super.writeToParcel(dest, flags);
        dest.writeString(this.message);
        dest.writeInt(this.sender_id);
        dest.writeInt(this.receiver_id);
        dest.writeString(this.status);
        dest.writeLong(this.driver_campaign_id);
        dest.writeString(this.insert_at);
        dest.writeString(this.update_at);
        dest.writeString(this.micro_timestamp);
        dest.writeString(this.sender_name);
        dest.writeParcelable(this.sender_photo, DEFAULT_PARCELABLE_FLAG);
        dest.writeStringArray(this.attached);
        dest.writeIntArray(this.attachedIds);
        dest.writeByte(this.is_push);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.message = in.readString();
        this.sender_id = in.readInt();
        this.receiver_id = in.readInt();
        this.status = in.readString();
        this.driver_campaign_id = in.readLong();
        this.insert_at = in.readString();
        this.update_at = in.readString();
        this.micro_timestamp = in.readString();
        this.sender_name = in.readString();
        // Photo's class loader is passed so that the nested Parcelable can be rebuilt.
        this.sender_photo = in.readParcelable(Photo.class.getClassLoader());
        this.attached = in.createStringArray();
        this.attachedIds = in.createIntArray();
        this.is_push = in.readByte();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Drops any existing table before creating it, so creating the schema always starts from an
     * empty table.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Message.TABLE_NAME);
        Message.createTable(db);
    }

    /**
     * A change of version discards every stored message and recreates the table empty, and
     * oldVersion and newVersion are not consulted.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Message.TABLE_NAME);
        Message.createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE IF NOT EXISTS " + Message.TABLE_NAME + " (");
        b.append("_id integer primary key,");
        b.append("message text,");
        b.append("sender_id integer,");
        b.append("receiver_id integer,");
        b.append("status text,");
        b.append("driver_campaign_id integer,");
        b.append("insert_at text,");
        b.append("update_at text,");
        b.append("micro_timestamp text,");
        b.append("sender_name text,");
        b.append("sender_photo_original text,");
        b.append("sender_photo_mini text,");
        b.append("attached text,");
        b.append("is_push integer");
        b.append(")");
        db.execSQL(b.toString());
        // Indexes driver_campaign_id for queries that select the messages of one campaign.
        db.execSQL("CREATE INDEX driver_campaign_idx_1 ON "
                + Message.TABLE_NAME + " (driver_campaign_id)");
    }

    /**
     * Command names, matched against the text that directly follows the leading slash.
     */
    public static final String CMD_CHANGE_STATUS = "change_status";
    public static final String CMD_PAID = "paid";
    public static final String CMD_REQUEST_PHOTO = "request_photo";
    public static final String CMD_VALIDATE_PHOTO = "validate_photo";

    /**
     * Formats insert_at through DateUtils. When the result begins with "Today", that word and the
     * space after it are cut off. If insert_at cannot be parsed, the raw string is returned
     * unchanged.
     */
    public String getCreateDateFormatted() {
        String date;
        try {
            date = DateUtils.formatMySqlDateTime(insert_at);
            if (date.startsWith("Today")) {
                date = date.substring("Today ".length());
            }
        } catch (ParseException e) {
            date = insert_at;
        }
        return date;
    }

    /**
     * A command is any message whose text begins with a slash, and message must not be null here.
     */
    public boolean isCommand() {
        return this.message.startsWith("/");
    }

    /**
     * indexOf equal to 1 checks only that the name starts right after the slash, so "/paid 100"
     * matches "paid", and so does any longer name that begins with paid.
     */
    public boolean isCommand(String command) {
        return this.isCommand() && this.message.indexOf(command) == 1;
    }

    /**
     * Returns null both for a message that is not a command and for an index past the last part.
     */
    public String getCommandPart(int index) {
        String[] comands = this.getCommandParts();
        return (comands != null && index < comands.length) ? comands[index] : null;
    }

    /**
     * Drops the slash and splits on runs of whitespace into at most three parts, the last keeping
     * its inner spaces: "/change_status cancel no documents" gives change_status, cancel and "no
     * documents". Returns null for ordinary messages.
     */
    public String[] getCommandParts() {
        return !this.isCommand() ? null : this.message.substring(1).split("\\s+", 3);
    }

    /**
     * Text that is not a command is returned as it is. For a command, the name is first mapped to
     * a small code, with -1 for names not listed, and the code chooses the display text. Unlisted
     * names fall to the default branch, which shows the raw text followed by " - unknown command".
     */
    public String getMessage() {
        String[] comands = this.getCommandParts();
        String message;
        if (comands != null) {
            int cmdType = -1;
            String command = comands[0];
            switch (command){
                case Message.CMD_REQUEST_PHOTO:
                    cmdType = 1;
                    break;
                case Message.CMD_VALIDATE_PHOTO:
                    cmdType = 2;
                    break;
                case Message.CMD_PAID:
                    cmdType = 3;
                    break;
                case Message.CMD_CHANGE_STATUS:
                    cmdType = 0;
                    break;
            }
            switch (cmdType) {
                case 0: {
                    // change_status expects a status word as the second part, and without it this
                    // array access throws.
                    String statusTo = comands[1];
                    // Generic text naming the raw status, kept for any status not matched in the
                    // switch below.
                    message = "Статус кампании был изменен на '" + statusTo + "'";
                    switch (statusTo) {
                        case "active":
                            message = "Кампания началась";
                            break;
                        case "accept":
                            message = "Ваша Заявка принята";
                            break;
                        case "finished":
                        case "done":
                            message = "Кампания закончилась";
                            break;
                        case "cancel":
                            // The reason is the whole rest of the message after the status,
                            // because getCommandParts splits at most three ways. It may be absent.
                            message = "Ваша Заявка отменена" + (comands.length > 2 ? ". Причина: " + comands[2] : "");
                            break;
                    }
                    break;
                    }
                case 1:
                    message = "Запрос на фото Вашего автомобиля";
                    break;
                case 2:
                    message = "Модератор подтвердил вашу фотографию автомобиля";
                    break;
                case 3:
                    // The second part is shown verbatim as the credited amount, so a paid command
                    // must carry it.
                    message = "На Ваш баланс было зачислено " + comands[1] + " бал.";
                    break;
                default:
                    message = this.message + " - unknown command";
                    break;
            }
        } else {
            message = this.message;
        }
        return message;
    }

    /**
     * Applies a change_status or paid command to the stored campaign and driver info.
     *
     * @return true if the command affected the current driver
     */
    public boolean updateCampaignStatusByChangeStatusCommand(Context context, JSONObject attached) {
        ContentValues updateCampaign = null;
        boolean isNeedUpdateCurrentDriver = false;
        // Uses the same prefix match as isCommand(String).
        if (this.isCommand("change_status")) {
            String[] cmdParts = this.getCommandParts();
            updateCampaign = new ContentValues();
            // The status word is the second part. The optional third part, which holds all the
            // remaining text, becomes cancel_reason.
            updateCampaign.put("status", cmdParts[1]);
            if (cmdParts.length > 2) {
                updateCampaign.put("cancel_reason", cmdParts[2]);
            }

            // Both finished and done count as the end of the campaign, the same pair that
            // getMessage treats as ended.
            boolean campaignEnded =
                    cmdParts[1].equals("finished")
                            || cmdParts[1].equals("done");

            if (campaignEnded) {
                // User stats come from the attached JSON. With org.json, optDouble returns NaN and
                // optInt returns 0 for a missing key, and those values are saved as they are.
                AuthInfo user = User.get(context);
                user.earned = attached.optDouble("earned");
                user.traveled = (float) attached.optDouble("traveled");
                user.rating = (float) attached.optDouble("rating");
                user.performed = attached.optInt("performed");
                user.save(context);
            } else if (cmdParts[1].equals("cancel")) {
                AuthInfo user = User.get(context);
                user.failed = attached.optInt("failed");
                user.rating = (float) attached.optDouble("rating");
                user.save(context);
            }
            // Set for every change_status command, including statuses that change no user info.
            isNeedUpdateCurrentDriver = true;
        } else if (this.isCommand("paid")) {
            updateCampaign = new ContentValues();
            // paid updates the campaign's paiding and no_paid amounts and the user's balance, all
            // read from attached.
            updateCampaign.put("paiding", attached.optDouble("paiding"));
            updateCampaign.put("no_paid", attached.optDouble("no_paid"));

            AuthInfo user = User.get(context);
            user.balance = attached.optDouble("balance");
            user.save(context);

            isNeedUpdateCurrentDriver = true;
        }
        if (updateCampaign != null) {
            // Updates the rows of the campaign table that carry this message's driver_campaign_id.
            // Nothing is written for other commands or for plain text.
            this.getDatabase().update("campaign", updateCampaign, "driver_campaign_id = ?", new String[]{String.valueOf(driver_campaign_id)});
        }
        return isNeedUpdateCurrentDriver;
    }
}
