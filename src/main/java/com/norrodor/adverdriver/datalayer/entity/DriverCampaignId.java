/*
 * Carries a single driver campaign id as an int across Android parcels, using the base class's
 * Parcel constructor and CREATOR to rebuild it.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverCampaignId
extends EntityObject
{
	public int driver_campaign_id;
	
	public DriverCampaignId()	{}
	public DriverCampaignId(Parcel parcel)
	{
		super(parcel);
	}
	
	@Override
	public void writeToParcel(Parcel parcel,int flags)
	{
		parcel.writeInt(driver_campaign_id);
	}
	@Override
	protected void readFromParcel(Parcel parcel)
	{
		// Reads the one int that writeToParcel wrote, so the two methods must stay in step.
		driver_campaign_id = parcel.readInt();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public DriverCampaignId createFromParcel(Parcel parcel)
		{
			return new DriverCampaignId(parcel);
		}

		public DriverCampaignId[] newArray(int size)
		{
			return new DriverCampaignId[size];
		}
	};
			
}
