/*
 * Wraps a single message id so it can be passed in an Android Parcel, where writeToParcel and
 * readFromParcel carry only message_id, as one int.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageId extends EntityObject{


    public int message_id;

    public MessageId(){

    }

    public MessageId(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.message_id);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        this.message_id = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MessageId createFromParcel(Parcel source) {
            return new MessageId(source);
        }

        public MessageId[] newArray(int size) {
            return new MessageId[size];
        }
    };
}
