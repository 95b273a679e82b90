/*
 * Holds the two sender photo strings, original and mini, which Message stores in separate columns
 * and nests inside its Parcel. writeToParcel and readFromParcel handle them in the same order,
 * original first.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo extends EntityObject{
    public String original;
    public String mini;

    public Photo(){

    }

    public Photo(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.original);
        dest.writeString(this.mini);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        this.original = in.readString();
        this.mini = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
