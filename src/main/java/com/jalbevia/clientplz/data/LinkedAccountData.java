/*
 * Represents an account linked to a service and passes it between components as a Parcelable. It
 * holds an id, a display name, a service id and description, and a bitmask of preferences, and can
 * be built from JSON, from database rows, or directly. Only the auto-share preference is mapped,
 * onto the FLAG_AUTOSHARE bit.
 */
package com.jalbevia.clientplz.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class LinkedAccountData implements Parcelable {
	
	/**
	 * Bit values for flags; flags & FLAG_AUTOSHARE is nonzero when auto-share is on.
	 */
	public static long FLAG_NONE = 0x0;
	public static long FLAG_AUTOSHARE = 0x1;
	
	public long id;
	public String displayName;
	public String serviceID;
	public String serviceDescription;

	public long flags;

	public LinkedAccountData(JSONObject json) {
		try {
			// All of these keys are required: the first missing one throws and the catch logs it,
			// so that field and all later ones keep their defaults, and flags stays FLAG_NONE.
			this.id = json.getLong("id");
			this.displayName = json.getString("display_name");
			this.serviceID = json.getString("service_type");
			this.serviceDescription = json.getString("service_description");
			JSONObject prefsJSON = json.getJSONObject("prefs");
			// A missing auto_share counts as off, and the bit is OR-ed in so any other bits are
			// kept.
			if(prefsJSON.has("auto_share") && prefsJSON.getBoolean("auto_share")) {
				this.flags |= FLAG_AUTOSHARE;
			}
		} catch (Exception e) {
			Log.e("LinkedAccountData","LinkedAccountData",e);
		}
	}

	public LinkedAccountData(Parcel parcel) {
		// Must follow writeToParcel's order, where flags comes before serviceDescription, unlike
		// the field declarations.
		this.id = parcel.readLong();
		this.displayName = parcel.readString();
		this.serviceID = parcel.readString();
		this.flags = parcel.readLong();
		this.serviceDescription = parcel.readString();
	}
	
	public LinkedAccountData(long id, String displayName, String serviceID, long flags, String serviceDescription) {
		this.id = id;
		this.displayName = displayName;
		this.serviceID = serviceID;
		this.flags = flags;
		this.serviceDescription = serviceDescription;
	}
	
	public static ArrayList<LinkedAccountData> getLinkedAccountListFromCursor(Cursor c) {
	    ArrayList<LinkedAccountData> accounts = new ArrayList<LinkedAccountData>();
	    if(c!=null) {
	        int idIndex = c.getColumnIndex("linked_id");
	        int nameIndex = c.getColumnIndex("linked_displayname");
	        int serviceIDIndex = c.getColumnIndex("linked_serviceid");
	        int flagsIndex = c.getColumnIndex("linked_flags");
	        int serviceDescriptionIndex = c.getColumnIndex("linked_servicedescription");
	        // moveToNext advances from the cursor's current position, so a fresh cursor yields
	        // every row while one already moved yields only the rest; the cursor is not closed
	        // here and stays the caller's to manage.
	        while(c.moveToNext()) {
	            long id = c.getLong(idIndex);
	            String displayName = c.getString(nameIndex);
	            String serviceID = c.getString(serviceIDIndex);
	            long flags = c.getLong(flagsIndex);
	            String serviceDescription = c.getString(serviceDescriptionIndex);
	            accounts.add( new LinkedAccountData(id,displayName,serviceID,flags,serviceDescription) );
	        }
	    }
	    return accounts;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.displayName);
		dest.writeString(this.serviceID);
		dest.writeLong(this.flags);
		dest.writeString(this.serviceDescription);
	}
	
	public static final Parcelable.Creator<LinkedAccountData> CREATOR
	= new Parcelable.Creator<LinkedAccountData>() {
		
		@Override
		public LinkedAccountData createFromParcel(Parcel in) {
			return new LinkedAccountData(in);
		}

		@Override
		public LinkedAccountData[] newArray(int size) {
			return new LinkedAccountData[size];
		}
	};
}
