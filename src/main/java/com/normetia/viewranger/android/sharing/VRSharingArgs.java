/*
 * Carries the sharing choices between components as a Parcelable. The parcel constructor must read
 * the fields in the same order that writeToParcel writes them.
 */
package com.normetia.viewranger.android.sharing;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class VRSharingArgs implements Parcelable {

	/**
	 * Final, so it is set only by a constructor.
	 */
	public final int shareType;

	public int routePoiId = 0;
	public int trackId = 0;

	public boolean myTrip = false;
	public String platform;

	public VRSharingArgs(int shareType) {
		this.shareType = shareType;
	}

	//Parcelable stuff

	protected VRSharingArgs(Parcel in) {
		// Reads the fields in exactly the order that writeToParcel writes them.
		shareType = in.readInt();
		routePoiId = in.readInt();
		trackId = in.readInt();
		// The boolean travels as one byte, where 1 means true.
		myTrip = in.readByte() != 0;
		platform = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(shareType);
		dest.writeInt(routePoiId);
		dest.writeInt(trackId);
		dest.writeByte((byte) (myTrip ? 1 : 0));
		dest.writeString(platform);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by getParcelable in VRSharingActivity to rebuild the arguments.
	 */
	public static final Creator<VRSharingArgs> CREATOR = new Creator<VRSharingArgs>() {
		@Override
		public VRSharingArgs createFromParcel(Parcel in) {
			return new VRSharingArgs(in);
		}

		@Override
		public VRSharingArgs[] newArray(int size) {
			return new VRSharingArgs[size];
		}
	};

}
