/*
 * Stores a coordinate as latitude and longitude strings, parses them to doubles on demand, parcels
 * them, and compares two instances by their text.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GPSInfo
extends EntityObject
{
	public String latitude;
	public String longitude;
	
	public GPSInfo()	{}
	public GPSInfo(Parcel parcel)
	{
		super(parcel);
	}
	
	public Double getLat()
	{
		// Double.parseDouble throws NumberFormatException for non-numeric text and
		// NullPointerException when latitude is null.
		return Double.parseDouble(latitude);
	}
	
	public Double getLng()
	{
		return Double.parseDouble(longitude);
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeString(latitude);
		parcel.writeString(longitude);
	}
	@Override
	protected void readFromParcel(Parcel parcel)
	{
		latitude = parcel.readString();
		longitude = parcel.readString();
	}
	
	@Override
	public boolean equalData(EntityObject containObject) {
		 // The cast requires a GPSInfo; any other EntityObject throws ClassCastException.
		 GPSInfo newGPSInfo = (GPSInfo) containObject;
		 // The comparison is on text, ignoring case, so "1.0" and "1.00" count as different.
		 boolean resultDifferent = ((!safeEqualStrings(newGPSInfo.latitude,latitude))||(!safeEqualStrings(newGPSInfo.longitude,longitude)));
		 return !resultDifferent;
	}
	
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public GPSInfo createFromParcel(Parcel parcel)
		{
			return new GPSInfo(parcel);
		}

		public GPSInfo[] newArray(int size)
		{
			return new GPSInfo[size];
		}
	};
			
}
