/*
 * Holds the details attached to one picture (caption, chosen place, device location, filter and
 * per-account share choices) and carries them between Android components as a Parcelable.
 * toJSONString builds one JSON object from three private section builders plus the filter string,
 * and adds each section only when it came back non-empty. Each builder catches its own exceptions
 * and returns what it had filled in so far, so a failure trims one section instead of losing the
 * whole string. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.jalbevia.clientplz.data;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalbevia.clientplz.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PicInfoData implements Parcelable {
    private static final String TAG = "PicInfoData";

    private String caption;
    private PlaceData placeData;
    private Location location;
    private FilterData filterData;
    private List<ShareInfoData> shareInfoList;

    public PicInfoData(String caption, PlaceData placeData, Location location, FilterData filterData, List<ShareInfoData> shareInfoList)
    {
    	this.caption = caption;
    	this.placeData = placeData;
    	this.location = location;
    	this.filterData = filterData;
    	this.shareInfoList = shareInfoList;
    }

    public PicInfoData(Parcel parcel)
    {
    	caption = parcel.readString();
    	placeData = parcel.readParcelable(PlaceData.class.getClassLoader());
    	// A null loader makes the parcel use its default class loader, which is enough for a
    	// framework type such as Location.
    	location = parcel.readParcelable(null);
    	filterData = parcel.readParcelable(FilterData.class.getClassLoader());
    	// readTypedList fills an existing list, so an empty one is created first.
    	shareInfoList = new ArrayList<ShareInfoData>();
    	parcel.readTypedList(shareInfoList, ShareInfoData.CREATOR);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(caption);
		dest.writeParcelable(placeData, 0);
		dest.writeParcelable(location, 0);
		dest.writeParcelable(filterData, 0);
		// The list goes last, matching the final read in the parcel constructor.
		dest.writeTypedList(shareInfoList);
	}

    public static final Parcelable.Creator<PicInfoData> CREATOR = new Parcelable.Creator<PicInfoData>() {
		@Override
		public PicInfoData createFromParcel(Parcel source) {
			return new PicInfoData(source);
		}

		@Override
		public PicInfoData[] newArray(int size) {
			return new PicInfoData[size];
		}
	};

	/**
	 * Example result: a caption and a location with no place, shares or filter give a string
	 * holding only "meta" and "geo" keys.
	 */
	public String toJSONString()
	{
		JSONObject infoJSON = new JSONObject();

		try
		{
			JSONObject metaJSON = getMetaJSON();
			if (metaJSON.length() > 0)
			{
				infoJSON.put("meta", metaJSON);
			}

			JSONObject geoJSON = getGeoJSON();
			if (geoJSON.length() > 0)
			{
				infoJSON.put("geo", geoJSON);
			}

			JSONObject shareJSON = getShareJSON();
			if (shareJSON.length() > 0)
			{
				infoJSON.put("share", shareJSON);
			}

			// A missing FilterData and an empty filter string are treated alike, and no "filter"
			// key is written.
			String filterString = (filterData != null) ? filterData.filterString : null;
			if ( (filterString != null) && (filterString.length() > 0) )
			{
				infoJSON.put("filter", filterString);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "toJSONString", e);
		}

		return infoJSON.toString();
	}

	private JSONObject getMetaJSON()
	{
		JSONObject json = new JSONObject();

		try
		{
			if ( (caption != null) && (caption.length() > 0) )
			{
				json.put("caption", caption);
			}

			// The "app" value is fixed, so every meta section carries it even when there is no
			// caption.
			json.put("app", "rangefinder");

			JSONObject deviceType = new JSONObject();
			deviceType.put("brand", Build.BRAND);
			deviceType.put("device", Build.DEVICE);
			deviceType.put("product", Build.PRODUCT);
			deviceType.put("model", Build.MODEL);
			json.put("device_type", deviceType);

			// The timestamp is taken at serialization time, so two calls on the same object give
			// different values.
			json.put("utc_timestamp", DateUtil.getISO8601Timestamp());
		}
		catch (Exception e)
		{
			Log.e(TAG, "getMetaJSON", e);
		}

		return json;
	}

	private JSONObject getGeoJSON()
	{
		JSONObject geoJSON = new JSONObject();

		try
		{
			if (placeData != null)
			{
				geoJSON.put("place_id", placeData.id);
				geoJSON.put("place_type", placeData.type);
			}

			if (location != null)
			{
				geoJSON.put("lat", location.getLatitude());
				geoJSON.put("lon", location.getLongitude());

				// Altitude and horizontal accuracy are added only when the Location reports having
				// them, so consumers must treat "alt" and "hacc" as optional.
				if (location.hasAltitude())
				{
					geoJSON.put("alt", location.getAltitude());
				}

				if (location.hasAccuracy())
				{
					geoJSON.put("hacc", location.getAccuracy());
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getGeoJSON", e);
		}

		return geoJSON;
	}

	private JSONObject getShareJSON()
	{
		JSONObject shareJSON = new JSONObject();

		try
		{
			for (ShareInfoData shareInfo : shareInfoList)
			{
				LinkedAccountData linkedAccount = shareInfo.linkedAccount;
				// Example: serviceID "twitter" and id 42 give the key "twitter:42"; Locale.US
				// keeps the digits ASCII on any device locale.
				String key = String.format(Locale.US, "%s:%d", linkedAccount.serviceID, linkedAccount.id);
				// The int share value becomes a boolean, so any non-zero value maps to true; two
				// entries with the same key leave only the later one.
				shareJSON.put(key, shareInfo.share != 0);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getShareJSON", e);
		}

		return shareJSON;
	}
}
