/*
 * Extends the editable user profile with account data: registration date, photo, balance, device,
 * rating, totals traveled and earned, performed and failed counts, and a registration-finished
 * flag. Parcelling writes the parent's fields first, then these fields, then brand through year a
 * second time, and finally the flag. readFromParcel follows exactly the same sequence.
 * isRegisterFinished turns the byte flag into a boolean.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo extends UserInfoChangeable
{
    public int id;
    public String register_date;
    public Photo photo;
    public double balance;
    public String device;
    public float rating;
    public float traveled;
    public double earned;
    public int performed;
    public int failed;

    public byte register_is_finished;

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(register_date);
        dest.writeParcelable(photo, DEFAULT_PARCELABLE_FLAG);
        dest.writeDouble(balance);
        dest.writeString(device);
        dest.writeFloat(rating);
        dest.writeFloat(traveled);
        dest.writeDouble(earned);
        dest.writeInt(performed);
        dest.writeInt(failed);
        // These vehicle fields were already written by the parent's writeToParcel. Because they
        // are written again here, readFromParcel has to read them again at the same position, or
        // every later value would shift.
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(color);
        dest.writeString(reg_number);
        dest.writeString(type);
        dest.writeString(city);
        dest.writeString(year);
        dest.writeByte(register_is_finished);
    }

    @Override
    protected void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);
        id = source.readInt();
        register_date = source.readString();
        // Photo's class loader lets the nested Parcelable be resolved. A null photo written by
        // writeParcelable reads back as null.
        photo = source.readParcelable(Photo.class.getClassLoader());
        balance = source.readDouble();
        device = source.readString();
        rating = source.readFloat();
        traveled = source.readFloat();
        earned = source.readDouble();
        performed = source.readInt();
        failed = source.readInt();
        brand = source.readString();
        model = source.readString();
        color = source.readString();
        reg_number = source.readString();
        type = source.readString();
        city = source.readString();
        year = source.readString();
        register_is_finished = source.readByte();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public UserInfo createFromParcel(Parcel parcel)
        {
            return new UserInfo(parcel);
        }

        public UserInfo[] newArray(int size)
        {
            return new UserInfo[size];
        }
    };

    public UserInfo()
    {

    }

    public UserInfo(Parcel source)
    {
        super(source);
    }

    /**
     * Any positive byte counts as finished. Zero and negative values such as -1 count as not
     * finished.
     */
    public boolean isRegisterFinished()
    {
        return register_is_finished > 0;
    }
}
