/*
 * Describes one external sharing service and whether the user has linked it, built from server
 * JSON, from cached database rows, or from a parcel. The static cursor helpers map service_
 * columns onto the private constructor: one returns every row, optionally led by a synthetic
 * PhotoAir entry, and the other returns the first row with a given service name. getLogo uses a
 * bundled drawable for PhotoAir and ServiceLogoCacheUtil for every other service.
 * getFullLinkWebURL joins a fixed prefix with the stored relative link path.
 */
package com.jalbevia.clientplz.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalbevia.clientplz.R;
import com.jalbevia.clientplz.util.ServiceLogoCacheUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharingServicesData implements IShareableAccountItem {
	private String TAG = "SharingServicesData";

    /**
     * Values compared against serviceType; the PhotoAir value is also the one used for the
     * synthetic list entry.
     */
    public static final String SHARING_SERVICE_FACEBOOK = "facebook";
    public static final String SHARING_SERVICE_TWITTER = "twitter";
    public static final String SHARING_SERVICE_PHOTO_AIR = "photo_air";
    
    /**
     * Values that linkAction may hold, choosing how linking a service is started.
     */
    public static final String LINK_ACTION_NATIVE = "native";
    public static final String LINK_ACTION_LAUNCH_WEB = "launch_web";
    public static final String LINK_ACTION_FB_DIALOG = "fb_dialog";
    public static final String LINK_ACTION_PHOTO_AIR = "photo_air";

	private static final String JSON_ID = "id";
    private static final String JSON_SERVICE_TYPE = "service_type";
    private static final String JSON_USERNAME_FIELD_TEXT = "username_field_text";
    private static final String JSON_IS_LINKED = "is_linked";
    private static final String JSON_ICON_URL = "icon_url";
    private static final String JSON_LINK_WEB_URL = "link_web_url";
    private static final String JSON_LINK_ACTION = "link_action";
    private static final String JSON_ICON_2X_URL = "icon_2x_url";

    
    /**
     * Prepended unchanged in getFullLinkWebURL, with no separator added, so any slash must come
     * from the stored link path.
     */
    private static final String URL_PREFIX = "http://www.photoapp.example";
    
    private String id;
    private String serviceType;
    private String usernameFieldText;
    private boolean isLinked;
    private String iconURL;
    private String linkWebURL;
    private String linkAction;
    private String icon2xURL;
    private long flags;


	/**
	 * Reads strings in the order writeToParcel writes them, then isLinked last as a one-element
	 * boolean array.
	 */
	public SharingServicesData(Parcel parcel)
	{
		id = parcel.readString();
		serviceType = parcel.readString();
		usernameFieldText = parcel.readString();
		iconURL = parcel.readString();
		linkWebURL = parcel.readString();
		linkAction = parcel.readString();
		icon2xURL = parcel.readString();
		// The array's starting content does not matter; readBooleanArray needs an existing array
		// whose length matches the written one, here 1.
		boolean[] array = {isLinked};
		parcel.readBooleanArray(array);
    	isLinked = array[0];
	}

	/**
	 * Used by the cursor helpers and for the synthetic PhotoAir entry, where most values are null.
	 */
	private SharingServicesData(String id, String serviceType, String usernameFieldText, boolean isLinked, String iconURL, String linkWebURL, String linkAction, String icon2xURL)
	{
    	this.id = id;
    	this.serviceType = serviceType;
    	this.usernameFieldText = usernameFieldText;
    	this.isLinked = isLinked;
    	this.iconURL = iconURL;
    	this.linkWebURL = linkWebURL;
    	this.linkAction = linkAction;
    	this.icon2xURL = icon2xURL;
	}

	/**
	 * service_type and is_linked are required; if either is missing the exception is only logged,
	 * and the optional keys after it are never read. Each optional key is assigned only when
	 * present, so an absent key leaves its field null.
	 */
	public SharingServicesData(JSONObject json)
	{
		try
		{
			serviceType = json.getString(JSON_SERVICE_TYPE);
			isLinked = json.getBoolean(JSON_IS_LINKED);

			if (json.has(JSON_ID))
			{
				id = json.getString(JSON_ID);
			}

			if (json.has(JSON_ICON_URL))
			{
				iconURL = json.getString(JSON_ICON_URL);
			}

			if (json.has(JSON_USERNAME_FIELD_TEXT))
			{
				usernameFieldText = json.getString(JSON_USERNAME_FIELD_TEXT);
			}

			if (json.has(JSON_LINK_WEB_URL))
			{
				linkWebURL = json.getString(JSON_LINK_WEB_URL);
			}

			if (json.has(JSON_LINK_ACTION))
			{
				linkAction = json.getString(JSON_LINK_ACTION);
			}

			if (json.has(JSON_ICON_2X_URL))
			{
				icon2xURL = json.getString(JSON_ICON_2X_URL);
			}
		}
		catch (Exception e)
		{
			Log.e("LinkedAccountData", "LinkedAccountData", e);
		}
	}

    /**
     * A null cursor yields an empty list with no PhotoAir entry either. Rows are read with
     * moveToNext from the cursor's current position, so it should be before the first row; the
     * cursor is left after the last row and is not closed here.
     */
    public static List<SharingServicesData> getSharingServicesListFromCursor(Cursor c, boolean includePhotoAir)
    {
    	List<SharingServicesData> accounts = new ArrayList<SharingServicesData>();

        if (c != null)
        {
        	if (includePhotoAir)
        	{
        		// Add an entry that represents PhotoAir
        		accounts.add(new SharingServicesData(null, SHARING_SERVICE_PHOTO_AIR, null, false, null, null, LINK_ACTION_PHOTO_AIR, null));
        	}
        	
    		int iID = c.getColumnIndex("service_id");
        	int iServiceType = c.getColumnIndex("service_name");
            int iUsernameFieldText = c.getColumnIndex("service_username_field");
            // The service_flags text goes through Boolean.parseBoolean, so only "true" in any case
            // gives true; "1", "yes" or null all give false.
            int iIsLinked = c.getColumnIndex("service_flags");
            int iIconURL = c.getColumnIndex("service_icon");
            int iLinkWebURL = c.getColumnIndex("service_link_url");
            int iLinkAction = c.getColumnIndex("service_link_action");
            int iIcon2xURL = c.getColumnIndex("service_hires");

            while (c.moveToNext())
            {
            	String id = c.getString(iID);
            	String serviceType = c.getString(iServiceType);
                String usernameFieldText = c.getString(iUsernameFieldText);
                boolean isLinked = Boolean.parseBoolean(c.getString(iIsLinked));
                String iconURL = c.getString(iIconURL); 
                String linkWebURL = c.getString(iLinkWebURL);
                String linkAction = c.getString(iLinkAction);
                String icon2xURL = c.getString(iIcon2xURL);

                accounts.add(new SharingServicesData(id, serviceType, usernameFieldText, isLinked, iconURL, linkWebURL, linkAction, icon2xURL));
            }
        }

        return accounts;
    }

    /**
     * Scans forward from the cursor's current position and stops at the first row whose
     * service_name equals serviceName exactly. It returns null for a null cursor or when no row
     * matches, and leaves the cursor just after the match.
     */
    public static SharingServicesData getSharingService(Cursor c, String serviceName)
    {
    	SharingServicesData service = null;

        if (c != null)
        {
    		int iID = c.getColumnIndex("service_id");
        	int iServiceType = c.getColumnIndex("service_name");
            int iUsernameFieldText = c.getColumnIndex("service_username_field");
            int iIsLinked = c.getColumnIndex("service_flags");
            int iIconURL = c.getColumnIndex("service_icon");
            int iLinkWebURL = c.getColumnIndex("service_link_url");
            int iLinkAction = c.getColumnIndex("service_link_action");
            int iIcon2xURL = c.getColumnIndex("service_hires");

            while (c.moveToNext())
            {
             	String type = c.getString(iServiceType);
             	if (type.equals(serviceName))
             	{
                	String id = c.getString(iID);
                    String usernameFieldText = c.getString(iUsernameFieldText);
                    boolean isLinked = Boolean.parseBoolean(c.getString(iIsLinked));
                    String iconURL = c.getString(iIconURL); 
                    String linkWebURL = c.getString(iLinkWebURL);
                    String linkAction = c.getString(iLinkAction);
                    String icon2xURL = c.getString(iIcon2xURL);

                    service = new SharingServicesData(id, type, usernameFieldText, isLinked, iconURL, linkWebURL, linkAction, icon2xURL);
                    break;
             	}
            }
        }

        return service;
    }

    /**
     * Returns null if the cache lookup throws an IOException, so callers must handle a missing
     * logo.
     */
    public Bitmap getLogo(Context context)
    {
    	Bitmap bmp = null;
    	try
    	{
    		if (serviceType.equals(SHARING_SERVICE_PHOTO_AIR))
    		{
    			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_photoair);
    		}
    		else
    		{
    			bmp = ServiceLogoCacheUtil.getLogo(context, serviceType);
    		}
    	}
		catch (IOException e)
		{
			Log.e(TAG, "getLogo", e);
		}

    	return bmp;
    }
    
	public String getID()
	{
		return id;
	}

    public long getFlags()
    {
        return flags;
    }

	public String getServiceType()
	{
		return serviceType;
	}
	
	public String getUsernameFieldText()
	{
		return usernameFieldText;
	}

	public boolean isLinked()
	{
		return isLinked;
	}

	public String getIconURL()
	{
		return iconURL;
	}

	public String getLinkWebURL()
	{
		return linkWebURL;
	}

	/**
	 * Example: a stored path of "/link" gives URL_PREFIX followed by "/link"; a null path gives
	 * null rather than the bare prefix.
	 */
	public String getFullLinkWebURL()
	{
		return (linkWebURL != null) ? (URL_PREFIX + linkWebURL) : null;
	}
	
	public String getLinkAction()
	{
		return linkAction;
	}

	public String getIcon2xURL()
	{
		return icon2xURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(serviceType);
		dest.writeString(usernameFieldText);
		dest.writeString(iconURL);
		dest.writeString(linkWebURL);
		dest.writeString(linkAction);
		dest.writeString(icon2xURL);
		// Must stay last and as an array to match the read in the parcel constructor.
		boolean[] array = {isLinked};
		dest.writeBooleanArray(array);
	}

    public static final Parcelable.Creator<SharingServicesData> CREATOR = new Parcelable.Creator<SharingServicesData>() {
		@Override
		public SharingServicesData createFromParcel(Parcel source) {
			return new SharingServicesData(source);
		}

		@Override
		public SharingServicesData[] newArray(int size) {
			return new SharingServicesData[size];
		}
	};
}
