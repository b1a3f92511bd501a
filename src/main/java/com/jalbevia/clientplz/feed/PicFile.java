package com.jalbevia.clientplz.feed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One size of a pic, from an entry of the feed's pic_files: {"url":..,"width":..,"height":..}.
 */
public class PicFile implements Parcelable {
    
    private static final String KEY_URL = "url";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    
    public String url;
    public int width;
    public int height;
    
    public PicFile(JSONObject jsonObject) throws JSONException {
        url = jsonObject.getString(KEY_URL);
        width = jsonObject.getInt(KEY_WIDTH);
        height = jsonObject.getInt(KEY_HEIGHT);
    }
    
    /**
     * True when either side is shorter than dimension, so the pic can't cover a dimension by
     * dimension square.
     */
    public boolean isLessThenDimenension(int dimension) {
        return width < dimension || height < dimension;
    }
    
    /* Parcelable methods */
    
    public static final Parcelable.Creator<PicFile> CREATOR = new Parcelable.Creator<PicFile>() {
        
        public PicFile createFromParcel(Parcel parcel) {
            return new PicFile(parcel);
        }
        
        public PicFile[] newArray(int size) {
            return new PicFile[size];
        }
        
    };
    
    public PicFile(Parcel parcel) {
        url = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }
    
}
