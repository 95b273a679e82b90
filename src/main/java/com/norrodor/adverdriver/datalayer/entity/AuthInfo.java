/*
 * Extends the user record with an auth token and a block flag, parcels them after the inherited
 * fields, and hands itself to User for saving or clearing through a Context.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrodor.adverdriver.datalayer.User;

public class AuthInfo extends UserInfo {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AuthInfo createFromParcel(Parcel in) {
            return new AuthInfo(in);
        }

        @Override
        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };

    public AuthInfo() { }
    public AuthInfo(Parcel in) { super(in); }

    public String auth_token;
    public byte is_block;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inherited fields are written first, and readFromParcel calls super first too, so both
        // sides stay aligned before auth_token and is_block.
        super.writeToParcel(dest, flags);
        dest.writeString(auth_token);
        dest.writeByte(is_block);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        auth_token = in.readString();
        is_block   = in.readByte();
    }

    public void save(Context context) {
        User.save(this, context);
    }

    /**
     * Uses only the context, never this object's fields.
     */
    public void clear(Context context) {
        User.clearSharedPref(context);
    }
}
