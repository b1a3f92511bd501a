/*
 * Represents a person with an id, a display name and a list of DescriptorData, parsed from JSON or
 * built directly. toJSON serialises it back and nests each descriptor's own JSON.
 */
package com.jalbevia.clientplz.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonData {
    public long id;
	public String name;
	public ArrayList<DescriptorData> descriptors;
	
	public PersonData(long id, String name, ArrayList<DescriptorData> descriptors) {
		this.id = id;
		this.name = name;
		this.descriptors = descriptors;
	}

	public PersonData(JSONObject json) throws JSONException {
        // person_id and display_name are required, and a failure here propagates as JSONException,
        // unlike a failure with a descriptor below.
        this.id = json.getLong("person_id");
        this.name = json.getString("display_name");
        this.descriptors = new ArrayList<DescriptorData>();
        if(json.has("descriptors")) {
            JSONArray descriptorsJSON = json.getJSONArray("descriptors");
            for(int i = 0; i < descriptorsJSON.length(); i++) {
                try {
                    // Each descriptor is parsed on its own, so a malformed entry is logged and
                    // skipped while the others are still added.
                    this.descriptors.add(new DescriptorData(descriptorsJSON.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("PersonData","json constructor", e);
                }
            }
        }
    }

	public PersonData(Cursor cursor) {
	    
	}

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("person_id", this.id);
            json.put("display_name", this.name);
            // An empty or null list omits the descriptors key, which the JSON constructor accepts
            // through its has check.
            if(this.descriptors != null && this.descriptors.size()>0) {
                JSONArray descriptorsJSON = new JSONArray();
                for(DescriptorData d : this.descriptors) {
                    descriptorsJSON.put(d.toJSON());
                }
                json.put("descriptors", descriptorsJSON);
            }
        } catch(Exception e) {
            Log.e("PersonData","toJSON",e);
        }
        return json;
    }
}
