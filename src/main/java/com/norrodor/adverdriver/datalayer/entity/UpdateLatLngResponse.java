/*
 * Holds the result of a location update: per-point stopover flags and tariff zone ids, session and
 * total statistics as nested Stat objects, and cost, no_paid and k values. All fields are
 * parcelled in one fixed order, with the Stat objects written as nested Parcelables.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateLatLngResponse extends EntityObject
{
	public byte[] stopover;
	public int[] tariff_zone_id;
	public Stat session;
	public Stat total;
    public double cost;
    public double no_paid;
    public float k;
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeByteArray and writeIntArray accept null, and createByteArray and createIntArray
		// then return null, so an absent array survives the round trip.
		dest.writeByteArray(stopover);
		dest.writeIntArray(tariff_zone_id);
		dest.writeParcelable(session, DEFAULT_PARCELABLE_FLAG);
		dest.writeParcelable(total, DEFAULT_PARCELABLE_FLAG);
        dest.writeDouble(cost);
        dest.writeDouble(no_paid);
        dest.writeFloat(k);
	}

	@Override
	protected void readFromParcel(Parcel source)
	{
		stopover = source.createByteArray();
		tariff_zone_id = source.createIntArray();
		// Stat's class loader is passed so that the nested Parcelable's class can be resolved when
		// it is read.
		session = source.readParcelable(Stat.class.getClassLoader());
		total = source.readParcelable(Stat.class.getClassLoader());
        cost = source.readDouble();
        no_paid = source.readDouble();
        k = source.readFloat();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public UpdateLatLngResponse createFromParcel(Parcel in)
		{
			return new UpdateLatLngResponse(in);
		}

		public UpdateLatLngResponse[] newArray(int size)
		{
			return new UpdateLatLngResponse[size];
		}
	};
	
	public UpdateLatLngResponse()
	{
		
	}
	
	public UpdateLatLngResponse(Parcel source)
	{
		super(source);
	}

}
