/*
 * Holds a single status string and copies only that string to and from a Parcel, with no
 * base-class fields.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsInfo extends EntityObject
{
    public String status;

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(status);
    }

    /**
     * Reads back the one string that writeToParcel wrote, so the two methods must stay in step.
     */
    @Override
    protected void readFromParcel(Parcel source)
    {
        status = source.readString();
    }
    
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public SmsInfo createFromParcel(Parcel in)
		{
			return new SmsInfo(in);
		}

		public SmsInfo[] newArray(int size)
		{
			return new SmsInfo[size];
		}
	};

	public SmsInfo()
	{
	}

	public SmsInfo(Parcel source)
	{
		super(source);
	}
}
