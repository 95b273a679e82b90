/*
 * Carries a requested user action, one of the three act constants, together with the AuthInfo it
 * applies to, and moves both through Android Parcels via CREATOR.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ActUserData extends EntityObject {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ActUserData createFromParcel(Parcel source) {
            return new ActUserData(source);
        }
        @Override
        public ActUserData[] newArray(int size) {
            return new ActUserData[size];
        }
    };

    public static final String ACT_REGISTER = "register";
    public static final String ACT_AUTH = "auth";
    public static final String ACT_CHANGE = "change";

    public ActUserData() { }
    public ActUserData(Parcel in) { super(in); }

    public String act;
    public AuthInfo user;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as act then user, and readFromParcel must read them back in exactly this
        // order.
        dest.writeString(act);
        dest.writeParcelable(user, DEFAULT_PARCELABLE_FLAG);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        act  = in.readString();
        // AuthInfo's class loader lets the nested parcelable be rebuilt; a null user written out
        // comes back as null.
        user = in.readParcelable(AuthInfo.class.getClassLoader());
    }
}
