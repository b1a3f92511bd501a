/*
 * Describes one descriptor entry, with an id, a display name, account and service identifiers, and
 * search tokens. It can be built from JSON, from a database row, or directly, and toJSON writes it
 * back out. The JSON form and the database columns use different keys for the name and the
 * account, and only the JSON form carries tokens.
 */
package com.jalbevia.clientplz.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DescriptorData {

	public long id;
	public String name;
	public String serviceAccountID;
	public String serviceID;
	public Collection<String> searchTokens;
	
	public DescriptorData(long id, String name, String serviceAccountID, String serviceID, Collection<String> searchTokens) {
		this.id = id;
		this.name = name;
		this.serviceAccountID = serviceAccountID;
		this.serviceID = serviceID;
		this.searchTokens = searchTokens;
	}
	
	public DescriptorData(String json_string) throws JSONException {
		this(new JSONObject(json_string));
	}
	
	public DescriptorData(JSONObject json) throws JSONException {
		// Every key is optional, and a missing one leaves its field at 0 or null; a present value
		// of the wrong type throws JSONException to the caller.
		if(json.has("descriptor_id")) this.id = json.getLong("descriptor_id");
		if(json.has("rendered_name")) this.name = json.getString("rendered_name");
		if(json.has("account_name")) this.serviceAccountID = json.getString("account_name");
		if(json.has("service_id")) this.serviceID = json.getString("service_id");
		// Always a non-null list, empty when tokens is absent, so callers can iterate without a
		// null check.
		this.searchTokens = new ArrayList<String>();
		if(json.has("tokens")) {
			JSONArray searchJSON = json.getJSONArray("tokens");
			for(int i = 0; i < searchJSON.length(); i++) {
				this.searchTokens.add(searchJSON.getString(i));
			}
		}
	}
	
	public DescriptorData(Cursor c) {
		int idIndex = c.getColumnIndex("descriptor_id");
		int nameIndex = c.getColumnIndex("descriptor_name");
		int serviceAccountIDIndex = c.getColumnIndex("service_account_id");
		int serviceIDIndex = c.getColumnIndex("service_id");
		
		// getColumnIndex returns -1 for an absent column, so each field is read only when its
		// column exists in the query.
		if(idIndex >= 0) this.id = c.getLong(idIndex);
		if(nameIndex >= 0) this.name = c.getString(nameIndex);
		if(serviceAccountIDIndex >= 0) this.serviceAccountID = c.getString(serviceAccountIDIndex);
		if(serviceIDIndex >= 0) this.serviceID = c.getString(serviceIDIndex);
		// Rows carry no tokens, so this list is always empty.
		this.searchTokens = new ArrayList<String>();
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// Keys match the JSON constructor's, so the output parses back; put with a null value
			// removes the key, so null fields are simply omitted.
			json.put("descriptor_id", this.id);
			json.put("rendered_name", this.name);
			json.put("account_name", this.serviceAccountID);
			json.put("service_id", this.serviceID);
			if(this.searchTokens != null && this.searchTokens.size()>0) {
				JSONArray j_tokens = new JSONArray();
				for(String s : this.searchTokens) {
					j_tokens.put(s);
				}
				json.put("tokens", j_tokens);
			}
		} catch(Exception e) {
			Log.e("DecriptorData","toJSON",e);
		}
		return json;
	}
}
