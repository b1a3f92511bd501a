/*
 * Holds an app ID and a list of permission names parsed from JSON. It passes them between
 * components as a Parcelable by writing the ID, the array length and the array, then reading them
 * back in that order.
 */
package com.jalbevia.clientplz.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAppInfoData implements Parcelable {
	
	private static final String JSON_APP_ID = "app_id";
	private static final String JSON_PERMS = "perms";
	
	private String appID;
	/**
	 * Starts empty rather than null, so getPermissions and writeToParcel still work when parsing
	 * fails before the array is built.
	 */
	private String[] permissions = new String[0];
	
	/**
	 * Both keys are required. On failure the error is logged and permissions can stay empty.
	 */
	public FacebookAppInfoData (JSONObject json) {
		try {
			this.appID = json.getString(JSON_APP_ID);
			
			JSONArray permsArray = json.getJSONArray(JSON_PERMS);
			
			this.permissions = new String[permsArray.length()];
			
			for(int i = 0; i < permsArray.length(); i++) {
				this.permissions[i] = permsArray.getString(i);
			}
		} catch (Exception e) {
			Log.e("FacebookAppInfoData", "FacebookAppInfoData", e);
		}
	}
	
	public FacebookAppInfoData(Parcel parcel) {
		this.appID = parcel.readString();
		
		// The explicit length written by writeToParcel sizes the array first, because
		// readStringArray fills an existing array and requires its length to match.
		this.permissions = new String[parcel.readInt()];
		
		parcel.readStringArray(this.permissions);
	}

	public String getAppID() {
		return this.appID;
	}
	
	public String[] getPermissions() {
		return this.permissions;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.appID);
		
		dest.writeInt(this.permissions.length);
		
		dest.writeStringArray(this.permissions);
	}

	public static final Parcelable.Creator<FacebookAppInfoData> CREATOR
	= new Parcelable.Creator<FacebookAppInfoData>() {
		
		@Override
		public FacebookAppInfoData createFromParcel(Parcel in) {
			return new FacebookAppInfoData(in);
		}

		@Override
		public FacebookAppInfoData[] newArray(int size) {
			return new FacebookAppInfoData[size];
		}
	};
}
