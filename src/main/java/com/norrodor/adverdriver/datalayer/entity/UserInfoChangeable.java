/*
 * Holds the user profile fields that can be edited: contact data, name parts, push token, mail,
 * password, and vehicle details from brand through year. It adds them to a Parcel after the fields
 * written by GPSInfo and reads them back in the same order. UserInfo builds on this class.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoChangeable extends GPSInfo
{
    public String phone;
    public String first_name;
    public String last_name;
    public String middle_name;
    public String push_token;
    public String mail;
    public String password;
    public String brand;
    public String model;
    public String color;
    public String reg_number;
    public String type;
    public String city;
    public String year;

    /**
     * The strings are written in declaration order. readFromParcel must read them in that exact
     * order because a Parcel carries no field names, and UserInfo appends its own values right
     * after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(phone);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(middle_name);
        dest.writeString(push_token);
        dest.writeString(mail);
        dest.writeString(password);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(color);
        dest.writeString(reg_number);
        dest.writeString(type);
        dest.writeString(city);
        dest.writeString(year);
    }

    /**
     * super is read first because GPSInfo's values come first in the Parcel.
     */
    @Override
    protected void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);
        phone = source.readString();
        first_name = source.readString();
        last_name = source.readString();
        middle_name = source.readString();
        push_token = source.readString();
        mail = source.readString();
        password = source.readString();
        brand = source.readString();
        model = source.readString();
        color = source.readString();
        reg_number = source.readString();
        type = source.readString();
        city = source.readString();
        year = source.readString();
    }

    /**
     * Creates a UserInfoChangeable object. UserInfo declares its own CREATOR, so it is rebuilt as
     * the subclass.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public UserInfoChangeable createFromParcel(Parcel source)
        {
            return new UserInfoChangeable(source);
        }

        public UserInfoChangeable[] newArray(int size)
        {
            return new UserInfoChangeable[size];
        }
    };

    public UserInfoChangeable()
    {

    }

    public UserInfoChangeable(Parcel source)
    {
        super(source);
    }
}
