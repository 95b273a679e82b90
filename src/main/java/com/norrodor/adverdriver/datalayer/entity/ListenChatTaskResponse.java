/*
 * Bundles a list of chat messages with a timestamp string so the pair can be sent through an
 * Android Parcel.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListenChatTaskResponse
		extends EntityObject {
	public ArrayList<Message> messages;
	public String timestamp;

	public ListenChatTaskResponse() {
	}

	public ListenChatTaskResponse(Parcel parcel) {
		super(parcel);
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The messages go first as a Message array, then the timestamp; readFromParcel reads them
		// back in this order.
		writeParcelableArrayList(parcel, messages, Message.class);
		parcel.writeString(timestamp);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		// The base helper rebuilds an ArrayList from the array written above.
		messages = readParcelableArrayList(parcel, Message.class);
		timestamp = parcel.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ListenChatTaskResponse createFromParcel(Parcel parcel) {
			return new ListenChatTaskResponse(parcel);
		}

		@Override
		public ListenChatTaskResponse[] newArray(int size) {
			return new ListenChatTaskResponse[size];
		}
	};
}
