/*
 * Pairs a traveled distance with an earned amount as two floats and parcels them in that order.
 * UpdateLatLngResponse nests two of these objects.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Stat extends EntityObject
{
	public float traveled;
	public float earned;
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(traveled);
		dest.writeFloat(earned);
	}

	/**
	 * Reads traveled and then earned, the same order writeToParcel wrote them.
	 */
	@Override
	protected void readFromParcel(Parcel source)
	{
		traveled = source.readFloat();
		earned = source.readFloat();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Stat createFromParcel(Parcel in)
		{
			return new Stat(in);
		}

		public Stat[] newArray(int size)
		{
			return new Stat[size];
		}
	};
	
	public Stat()
	{
		
	}
	
	public Stat(Parcel source)
	{
		super(source);
	}
}
