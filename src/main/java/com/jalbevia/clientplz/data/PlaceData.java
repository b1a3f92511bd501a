/*
 * Describes one place, built from server JSON (as text or an already parsed object), from a
 * database row, or from a parcel. Optional values fall back to sentinels: LATLONG_NONEXISTANT for
 * missing coordinates, -1 for missing distance and null for missing text. For JSON sources the
 * flags come from the caller, while for cursor rows they come from a column. The two JSON
 * constructors repeat the same parsing, so a change to the keys or defaults has to be made in
 * both.
 */
package com.jalbevia.clientplz.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PlaceData implements Parcelable
{
    /**
     * Keys read from server JSON; only id, place_type and name are required, the rest are checked
     * with has() first.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TYPE = "place_type";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_LATITUDE = "lat";
    private static final String JSON_KEY_LONGITUDE = "lon";
    private static final String JSON_KEY_DISTANCE = "distance";
    private static final String JSON_KEY_CROSSSTREET = "crossstreet";
    private static final String JSON_KEY_STATE = "state";
    private static final String JSON_KEY_CITY = "city";
    private static final String JSON_KEY_ZIP = "zip";
    
    /**
     * Bit values for the flags field, meant to be combined with OR: a favorite that is also nearby
     * has flags 3.
     */
    public static final long FLAG_NONE = 0;
    public static final long FLAG_FAVORITE = 1;
    public static final long FLAG_NEARBY = 1<<1;
    
    /**
     * 360 lies outside both the latitude range of plus or minus 90 and the longitude range of plus
     * or minus 180, so it can mark "no coordinate" without clashing with a real position.
     */
    public static final double LATLONG_NONEXISTANT = 360;

    /** The location's unique identifier. */
    public long id;

    /** The location's category. */
    public String type;

    /** The location's name. */
    public String name;

    /** The location's latitude. */
    public double latitude;

    /** The location's longitude. */
    public double longitude;

    /** The distance to this location, or -1 if unknown. */
    public long distance;

    /** The nearest cross streets. */
    public String crossStreet;

    /** The state in which this location is situated. */
    public String state;

    /** The city in which this location is situated. */
    public String city;

    /** The zip code for this location. */
    public String zip;

    /** The flags. */
    public long flags;


    /**
     * Reads fields in the same order writeToParcel writes them, including city before state;
     * swapping either side alone would exchange those two values.
     */
    public PlaceData(Parcel parcel)
    {
        id = parcel.readLong();
        type = parcel.readString();
        name = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        distance = parcel.readLong();
        crossStreet = parcel.readString();
        city = parcel.readString();
        state = parcel.readString();
        zip = parcel.readString();
        flags = parcel.readLong();
    }

    /**
     * A missing required key or bad JSON throws inside the try and is only logged, leaving the
     * fields assigned before the failure and Java defaults for the rest, with flags left at 0
     * because it is assigned last. Example: {"id":7,"place_type":"cafe","name":"Corner"} yields
     * latitude and longitude 360, distance -1 and null address fields.
     */
    public PlaceData(String jsonString, long flags)
    {
        try
        {
            JSONObject json = new JSONObject(jsonString);

            id = json.getLong(JSON_KEY_ID);
            type = json.getString(JSON_KEY_TYPE);
            name = json.getString(JSON_KEY_NAME);
            latitude = json.has(JSON_KEY_LATITUDE) ? json.getDouble(JSON_KEY_LATITUDE) : LATLONG_NONEXISTANT;
            longitude = json.has(JSON_KEY_LONGITUDE) ? json.getDouble(JSON_KEY_LONGITUDE) : LATLONG_NONEXISTANT;
            distance = json.has(JSON_KEY_DISTANCE) ? json.getLong(JSON_KEY_DISTANCE) : -1;
            crossStreet = json.has(JSON_KEY_CROSSSTREET) ? json.getString(JSON_KEY_CROSSSTREET) : null;
            state = json.has(JSON_KEY_STATE) ? json.getString(JSON_KEY_STATE) : null;
            city = json.has(JSON_KEY_CITY) ? json.getString(JSON_KEY_CITY) : null;
            zip = json.has(JSON_KEY_ZIP) ? json.getString(JSON_KEY_ZIP) : null;
            this.flags = flags;
        }
        catch (Exception e)
        {
            Log.e("PlaceData", "PlaceData", e);
        }
    }
    
    /**
     * Same parsing and fallbacks as the string constructor, for JSON that has already been parsed.
     */
    public PlaceData(JSONObject json, long flags)
    {
        try
        {
            id = json.getLong(JSON_KEY_ID);
            type = json.getString(JSON_KEY_TYPE);
            name = json.getString(JSON_KEY_NAME);
            latitude = json.has(JSON_KEY_LATITUDE) ? json.getDouble(JSON_KEY_LATITUDE) : LATLONG_NONEXISTANT;
            longitude = json.has(JSON_KEY_LONGITUDE) ? json.getDouble(JSON_KEY_LONGITUDE) : LATLONG_NONEXISTANT;
            distance = json.has(JSON_KEY_DISTANCE) ? json.getLong(JSON_KEY_DISTANCE) : -1;
            crossStreet = json.has(JSON_KEY_CROSSSTREET) ? json.getString(JSON_KEY_CROSSSTREET) : null;
            state = json.has(JSON_KEY_STATE) ? json.getString(JSON_KEY_STATE) : null;
            city = json.has(JSON_KEY_CITY) ? json.getString(JSON_KEY_CITY) : null;
            zip = json.has(JSON_KEY_ZIP) ? json.getString(JSON_KEY_ZIP) : null;
            this.flags = flags;
        }
        catch (Exception e)
        {
            Log.e("PlaceData", "PlaceData", e);
        }
    }

    /**
     * The cursor must already be positioned on a row whose column names carry the place_ prefix.
     * id, type, name and flags are read directly, and the other columns are checked with isNull so
     * a SQL NULL maps to the same sentinels the JSON constructors use.
     */
    public PlaceData(Cursor c)
    {
        int iID = c.getColumnIndex("place_id");
        int iType = c.getColumnIndex("place_type");
        int iName = c.getColumnIndex("place_name");
        int iLatitude = c.getColumnIndex("place_latitude");
        int iLongitude = c.getColumnIndex("place_longitude");
        int iDistance = c.getColumnIndex("place_distance");
        int iCrossStreet = c.getColumnIndex("place_crossstreet");
        int iCity = c.getColumnIndex("place_city");
        int iState = c.getColumnIndex("place_state");
        int iZip = c.getColumnIndex("place_zip");
        int iFlags = c.getColumnIndex("place_flags");

        id = c.getLong(iID);
        type = c.getString(iType);
        name = c.getString(iName);
        latitude = c.isNull(iLatitude) ? PlaceData.LATLONG_NONEXISTANT : c.getDouble(iLatitude);
        longitude = c.isNull(iLongitude) ? PlaceData.LATLONG_NONEXISTANT : c.getDouble(iLongitude);
        distance = c.isNull(iDistance) ? -1 : c.getLong(iDistance);
        crossStreet = c.isNull(iCrossStreet) ? null : c.getString(iCrossStreet);
        city = c.isNull(iCity) ? null : c.getString(iCity);
        state = c.isNull(iState) ? null : c.getString(iState);
        zip = c.isNull(iZip) ? null : c.getString(iZip);
        // Unlike the JSON constructors, the flags are stored with the row rather than passed in by
        // the caller.
        flags = c.getLong(iFlags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Order and types here define the parcel layout; the parcel constructor must follow every
        // change.
        out.writeLong(id);
        out.writeString(type);
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeLong(distance);
        out.writeString(crossStreet);
        out.writeString(city);
        out.writeString(state);
        out.writeString(zip);
        out.writeLong(this.flags);
    }

    /**
     * Lets Android rebuild a PlaceData from a parcel, for example when it is passed in an Intent
     * or read back by PicInfoData.
     */
    public static final Parcelable.Creator<PlaceData> CREATOR = new Parcelable.Creator<PlaceData>()
    {
        @Override
        public PlaceData createFromParcel(Parcel parcel)
        {
            return new PlaceData(parcel);
        }

        @Override
        public PlaceData[] newArray(int size)
        {
            return new PlaceData[size];
        }
    };
}
