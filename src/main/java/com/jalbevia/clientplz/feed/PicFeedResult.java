/*
 * Holds one page of a picture feed: whether more pictures follow, the ID of the last picture, and
 * the Pic objects parsed from the "pics" array. It can be rebuilt from JSON or from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.jalbevia.clientplz.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicFeedResult implements Parcelable {
    
    private static final String KEY_MORE_PICS = "more_pics";
    private static final String KEY_LAST_PIC_ID = "last_pic_id";
    private static final String KEY_PICS = "pics";
    
    public boolean morePics = false;
    public long lastPicId = -1;
    public List<Pic> pics;
    
    public PicFeedResult(JSONObject jsonObject) {
        pics = new ArrayList<Pic>();
        try {
            // "more_pics" is required: if it is missing, getBoolean throws and nothing after it is
            // parsed, so pics stays empty. lastPicId is optional and stays -1 when absent.
            morePics = jsonObject.getBoolean(KEY_MORE_PICS);
            lastPicId = jsonObject.optLong(KEY_LAST_PIC_ID, -1);
            JSONArray picsArray = jsonObject.getJSONArray(KEY_PICS);
            for( int c=0; c<picsArray.length(); c++ ) {
                JSONObject picObject = picsArray.getJSONObject(c);
                Pic pic = new Pic(picObject);
                pics.add(pic);
            }
        }
        catch( JSONException jsone ) {
            // An error partway through the array keeps the Pic objects added before it.
            jsone.printStackTrace();
        }
    }
    
    /* Parcelable methods */
    
    public static final Parcelable.Creator<PicFeedResult> CREATOR = new Parcelable.Creator<PicFeedResult>() {
        
        public PicFeedResult createFromParcel(Parcel parcel) {
            return new PicFeedResult(parcel);
        }
        
        public PicFeedResult[] newArray(int size) {
            return new PicFeedResult[size];
        }
        
    };
    
    public PicFeedResult(Parcel parcel) {
        morePics = (parcel.readInt()==0 ? false : true);
        lastPicId = parcel.readLong();
        pics = new ArrayList<Pic>();
        parcel.readTypedList(pics, Pic.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as an int, 1 or 0; the reader treats any nonzero value as true.
        dest.writeInt((morePics ? 1 : 0));
        dest.writeLong(lastPicId);
        dest.writeTypedList(pics);
    }
    
}
