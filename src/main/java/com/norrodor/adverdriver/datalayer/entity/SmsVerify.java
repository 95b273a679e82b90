/*
 * Carries one integer verification id, which is parcelled on its own without base-class data and
 * printed by toString.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsVerify extends EntityObject
{
    public int sms_verify_id;

    /**
     * Writes only the id, and readFromParcel reads that single int back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(sms_verify_id);
    }

    @Override
    protected void readFromParcel(Parcel source)
    {
        sms_verify_id = source.readInt();
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public SmsVerify createFromParcel(Parcel in)
		{
			return new SmsVerify(in);
		}

		public SmsVerify[] newArray(int size)
		{
			return new SmsVerify[size];
		}
	};

	public SmsVerify()
	{
	}

	public SmsVerify(Parcel source)
	{
		super(source);
	}

	/**
	 * For an sms_verify_id of 42, this returns "SMSVerify { 42 }".
	 */
	@Override
	public String toString()
	{
		return "SMSVerify" + " { " + sms_verify_id + " }";
	}
}
