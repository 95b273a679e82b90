/*
 * Holds an error's name, numeric code and message, and moves them through an Android Parcel,
 * rebuilt via CREATOR.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Error
extends EntityObject
{
	public String name;
	public int code;
	public String message;	//Error message
	
	public Error()	{}
	public Error(Parcel parcel)
	{
		super(parcel);
	}
	
	@Override
	public void writeToParcel(Parcel parcel,int flags)
	{
		// Fields are written as name, code, message; readFromParcel must read them in that same
		// order.
		parcel.writeString(name);
		parcel.writeInt(code);
		parcel.writeString(message);
	}
	@Override
	protected void readFromParcel(Parcel parcel)
	{
		name = parcel.readString();
		code = parcel.readInt();
		message = parcel.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Error createFromParcel(Parcel parcel)
		{
			return new Error(parcel);
		}

		public Error[] newArray(int size)
		{
			return new Error[size];
		}
	};
			
}
