/*
 * Represents one user search result that joins a device contact (id, name, emails) with profile
 * fields that setFriendInfo merges in from a JSON object. Instances come from the three-argument
 * constructor or from a Parcel through CREATOR. The parcel round trip keeps the contact and
 * profile fields but drops the emails and the toggling flag. toJSON reduces the contact part to a
 * two-key object.
 */
package com.jalbevia.clientplz.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResultData implements Parcelable {

	private final static String TAG = "FriendParcel";	
	
	public final static String ERROR_ID = "userSearchResultError";
	public final static String EMPTY_ID = "userSearchResultEmpty";
	private String androidContactID;
	private List<String> emails;
	private String contactName;
	private String iconURL;
	private String displayName;
	private String username;
	private long personID;
	private boolean following;
	/**
	 * Keys of the object built by getContactJSON: the contact name and the email array.
	 */
	private final static String JSON_NAME = "n";
	private final static String JSON_EMAIL = "e";
	/**
	 * This flag is not written to the Parcel, so an unparceled copy always starts with it false.
	 */
	private boolean togglingFollowStatus;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads these values back in this exact order, so any change here
		// must be mirrored there.
		dest.writeString(contactName);
		dest.writeString(androidContactID);
		dest.writeString(iconURL);
		dest.writeString(displayName);
		dest.writeString(username);
		dest.writeLong(personID);
		// The boolean goes out as a one-element array because the reader fills a preallocated
		// array of length one.
		boolean[] follow = new boolean[] {following};
		dest.writeBooleanArray(follow);
	}

	public static final Parcelable.Creator<UserSearchResultData> CREATOR = new Parcelable.Creator<UserSearchResultData>() {
		@Override
		public UserSearchResultData createFromParcel(Parcel in) {
			return new UserSearchResultData(in);
		}

		@Override
		public UserSearchResultData[] newArray(int size) {
			return new UserSearchResultData[size];
		}
	};
	
	public UserSearchResultData(Parcel parcel) {
		this.contactName = parcel.readString();
		this.androidContactID = parcel.readString();
		this.iconURL = parcel.readString();
		this.displayName = parcel.readString();
		this.username = parcel.readString();
		this.personID = parcel.readLong();
		boolean[] follow = new boolean[1];
		parcel.readBooleanArray(follow);
		this.following = follow[0];
	}
	
	/**
	 * Falls back when the contact name is null or empty. For example, a contact name of "" with
	 * display name "Sam" yields "Sam", and yields null if setFriendInfo never set a display name.
	 */
	public String getUserVisibleName() {
		final String contactName = this.getContactName();
		return (contactName != null && contactName.length() != 0) ? contactName : this.getDisplayName();
	}
	
	public boolean isTogglingFollowStatus() {
		return this.togglingFollowStatus;
	}
	
	public void setTogglingFollowStatus(boolean isToggling) {
		this.togglingFollowStatus = isToggling;
	}
	
	public String getContactName() {
		return this.contactName;
	}
	
	public String getAndroidContactID() {
		return this.androidContactID;
	}
	
	public List<String> getEmails() {
		return this.emails;
	}
	
	public String getIconURL() {
		return this.iconURL;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public long getPersonID() {
		return this.personID;
	}
	
	public boolean isFollowing() {
		return this.following;
	}
	
	public void setFollowing(boolean isFollowing) {
		this.following = isFollowing;
	}
	
	/**
	 * Keeps the caller's list reference. Profile fields stay null, 0 or false until setFriendInfo
	 * runs.
	 */
	public UserSearchResultData(String id, String name, List<String> email) 
	{
		this.androidContactID = id;
		this.contactName = name;
		this.emails = email;
	}
	
	public JSONObject toJSON() 
	{
		return getContactJSON();
	}
	
	/**
	 * Each key is applied only if it is present, in the order written. A value of the wrong type
	 * throws and skips the later keys but keeps the earlier ones. For example, with a "following"
	 * value of "abc", the icon and display name are set, but the username and person id are not.
	 */
	public void setFriendInfo(JSONObject friendInfo) {
		try {
			if (friendInfo.has("icon_url"))
				this.iconURL = friendInfo.getString("icon_url");
			if (friendInfo.has("display_name"))
				this.displayName = friendInfo.getString("display_name");
			if (friendInfo.has("following"))
				this.following = friendInfo.getBoolean("following");
			if (friendInfo.has("username"))
				this.username = friendInfo.getString("username");
			if (friendInfo.has("person_id"))
				this.personID = friendInfo.getLong("person_id");
		}
		catch (JSONException e) {
			Log.e(TAG, "setFriendInfo", e);
		}
	}
	
	private JSONObject getContactJSON() {
		JSONObject json = new JSONObject();
		try 
		{
			JSONArray emailArray = new JSONArray();
			// Both puts come after this loop, so any failure in it yields an object with neither
			// "n" nor "e". An unparceled instance has no emails and gets an empty "e".
			if (this.emails != null) for (String email : this.emails) 
			{
				emailArray.put(email);
			}
			json.put(JSON_NAME, this.contactName);
			json.put(JSON_EMAIL, emailArray);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getContactJSON", e);
		}
		return json;
	}
}
