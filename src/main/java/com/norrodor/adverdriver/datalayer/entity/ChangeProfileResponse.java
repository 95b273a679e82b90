/*
 * Adds a Photo to the SmsVerify response and parcels it after the inherited fields, restoring it
 * with Photo's class loader.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ChangeProfileResponse extends SmsVerify {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ChangeProfileResponse createFromParcel(Parcel source) {
            return new ChangeProfileResponse(source);
        }
        @Override
        public ChangeProfileResponse[] newArray(int size) {
            return new ChangeProfileResponse[size];
        }
    };

    /**
     * May be null, since writeParcelable and readParcelable carry null through.
     */
    public Photo photo;

    public ChangeProfileResponse() { }
    public ChangeProfileResponse(Parcel in) { super(in); }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        photo = in.readParcelable(Photo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay the last write, matching the read of photo after super.readFromParcel in
        // readFromParcel.
        dest.writeParcelable(photo, DEFAULT_PARCELABLE_FLAG);
    }
}
