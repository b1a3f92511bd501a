/*
 * Builds an image record from a feed JSON object: an ID plus a list of PicFile variants, from
 * which it records the positions of the narrowest and widest variant so callers can pick a size
 * without scanning again. The same state can be rebuilt from a Parcel, so a Pic can pass between
 * Android components; writeToParcel and the Parcel constructor must keep one field order. Parsing
 * stops at the first JSON error and keeps whatever was read up to that point.
 */
package com.jalbevia.clientplz.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic implements Parcelable {
    
    private static final String KEY_ID = "id";
    private static final String KEY_PIC_FILES = "pic_files";
    
    // instance variables
    private long id = 0;
    private List<PicFile> picFiles;
    /**
     * Both are positions in picFiles, or -1 when no size was found; -1 makes the matching getter
     * return null instead of calling picFiles.get.
     */
    private int smallestPicFileIndex = -1;
    private int largestPicFileIndex = -1;
    
    // parse the pic and its list of PicFile objects from JSON
    public Pic(JSONObject jsonObject) {
        // Created before the try block so the list is never null, even when the JSON is missing
        // keys or malformed.
        picFiles = new ArrayList<PicFile>();
        try {
            // parse the ID
            id = jsonObject.getLong(KEY_ID);
            // parse the PicFiles
            JSONObject picFilesObject = jsonObject.getJSONObject(KEY_PIC_FILES);
            Iterator<String> picFileKeys = picFilesObject.keys();
            while( picFileKeys.hasNext() ) {
                String key = picFileKeys.next();
                JSONObject picFileObject = picFilesObject.getJSONObject(key);
                PicFile picFile = new PicFile(picFileObject);
                picFiles.add(picFile);
            }
            // find the smallest and largest sizes
            int smallestWidth = 0;
            int largestWidth = 0;
            // A width of 0 counts as "not yet set", so the first file always seeds both values and
            // a later file replaces any zero width. The strict comparisons keep the first of
            // several equal widths. Example: widths 640, 150, 1024 give smallest index 1 and
            // largest index 2.
            for( int c=0; c<picFiles.size(); c++ ) {
                PicFile currentPicFile = picFiles.get(c);
                int currentWidth = currentPicFile.width;
                // check if larger
                if( largestWidth==0 || currentWidth>largestWidth ) {
                    largestWidth = currentWidth;
                    largestPicFileIndex = c;
                }
                // check if smaller
                if( smallestWidth==0 || currentWidth<smallestWidth ) {
                    smallestWidth = currentWidth;
                    smallestPicFileIndex = c;
                }
            }
        }
        catch( JSONException jsone ) {
            // If the error happens before the size loop, both indexes stay -1 even when some files
            // were already added, so both getters return null.
            jsone.printStackTrace();
        }
    }
    
    public long getId() {
        return id;
    }
    
    public List<PicFile> getPicFiles() {
        return picFiles;
    }
    
    public PicFile getSmallestPicFile() {
        return (smallestPicFileIndex<0 ? null : picFiles.get(smallestPicFileIndex)); // might be null
    }
    
    public PicFile getLargestPicFile() {
        return (largestPicFileIndex<0 ? null : picFiles.get(largestPicFileIndex)); // might be null
    }
    
    /* Parcelable methods */
    
    public static final Parcelable.Creator<Pic> CREATOR = new Parcelable.Creator<Pic>() {
        
        public Pic createFromParcel(Parcel parcel) {
            return new Pic(parcel);
        }
        
        public Pic[] newArray(int size) {
            return new Pic[size];
        }
        
    };
    
    /**
     * Reads the fields in exactly the order writeToParcel wrote them: id, smallest index, largest
     * index, then the file list. Changing one side without the other misreads every later field.
     */
    public Pic(Parcel parcel) {
        id = parcel.readLong();
        smallestPicFileIndex = parcel.readInt();
        largestPicFileIndex = parcel.readInt();
        picFiles = new ArrayList<PicFile>();
        parcel.readTypedList(picFiles, PicFile.CREATOR);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(smallestPicFileIndex);
        dest.writeInt(largestPicFileIndex);
        dest.writeTypedList(picFiles);
    }
    
}
