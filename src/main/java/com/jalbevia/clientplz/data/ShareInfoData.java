/*
 * Pairs a linked account with a choice of whether to share to it, held as an int where 1 means
 * share and 0 means do not; a new instance starts from the account's autoshare flag, and the pair
 * can be parcelled.
 */
package com.jalbevia.clientplz.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareInfoData implements IShareableAccountItem {
	public LinkedAccountData linkedAccount;
	public int share;

	public ShareInfoData(LinkedAccountData linkedAccount)
	{
		this.linkedAccount = linkedAccount;
		// Example: an account whose flags include the FLAG_AUTOSHARE bit starts with share 1, and
		// any other account starts with share 0.
		this.share = (linkedAccount.flags & LinkedAccountData.FLAG_AUTOSHARE) != 0 ? 1 : 0;
	}

	public ShareInfoData(Parcel parcel)
	{
		linkedAccount = parcel.readParcelable(LinkedAccountData.class.getClassLoader());
		share = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(linkedAccount, 0);
		dest.writeInt(share);
	}

    public static final Parcelable.Creator<ShareInfoData> CREATOR = new Parcelable.Creator<ShareInfoData>() {
		@Override
		public ShareInfoData createFromParcel(Parcel source) {
			return new ShareInfoData(source);
		}

		@Override
		public ShareInfoData[] newArray(int size) {
			return new ShareInfoData[size];
		}
	};
	
	
}
