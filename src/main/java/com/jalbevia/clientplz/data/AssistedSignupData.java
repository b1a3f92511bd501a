/*
 * Holds the server's answer to an assisted signup step and passes it between Android components as
 * a Parcelable. The answer holds an action, optional account details and access token, and a
 * suggested name, username and email with two flags. The JSON constructor fills the fields, and
 * writeToParcel flattens them in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order. Absent values stay null or false, and isAuthenticated and
 * getAuthCredentials both depend on whether an access token arrived.
 */
package com.jalbevia.clientplz.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalbevia.api.auth.AuthCredentials;

import org.json.JSONObject;

public class AssistedSignupData implements Parcelable {
	private static final String JSON_SUGGESTED_NAME = "suggested_name";
	private static final String JSON_SUGGESTED_USERNAME = "suggested_username";
	private static final String JSON_SUGGESTED_EMAIL_EXISTS = "assisted_email_exists";
	private static final String JSON_ASSISTED_SIGNUP_TOKEN = "assisted_signup_token";
	private static final String JSON_ACCESS_TOKEN = "access_token";
	private static final String JSON_USER_ID = "user_id";
	private static final String JSON_USERNAME = "username";
	private static final String JSON_SUGGESTED_USERNAME_CHANGED = "suggested_username_changed";
	private static final String JSON_SUGGESTED_EMAIL = "suggested_email";
	private static final String JSON_ACTION = "action";
	
	private String action;
	private String userID;
	private String username;
	private String accessToken;
	private String suggestedName;
	private String suggestedUsername;
	private String assistedSignupToken;
	private String suggestedEmail;
	/**
	 * Both booleans default to false when their key is absent, and they travel through the parcel
	 * packed into one two-element array.
	 */
	private boolean suggestedEmailExists;
	private boolean suggestedUsernameChanged;
	
	public AssistedSignupData(JSONObject json) {
		try {
			// action is the only required key: if it is missing, getString throws and the catch
			// below logs it, and every other field keeps its null or false default because parsing
			// stops here.
			this.action = json.getString(JSON_ACTION);
			
			if(json.has(JSON_USER_ID)) this.userID = json.getString(JSON_USER_ID);
			
			if(json.has(JSON_USERNAME)) this.username = json.getString(JSON_USERNAME);

			// Uses isNull rather than has, so a token given as JSON null stays a Java null instead
			// of being coerced to the text null; isAuthenticated relies on that.
			if(!json.isNull(JSON_ACCESS_TOKEN)) this.accessToken = json.getString(JSON_ACCESS_TOKEN);
			
			// The remaining keys use has, so a key present with JSON null is stored as the text
			// null; the Parcel constructor's nullifyIfNecessary maps such text back to null.
			if(json.has(JSON_SUGGESTED_NAME)) this.suggestedName = json.getString(JSON_SUGGESTED_NAME);
			
			if(json.has(JSON_SUGGESTED_USERNAME)) this.suggestedUsername = json.getString(JSON_SUGGESTED_USERNAME);
			
			if(json.has(JSON_ASSISTED_SIGNUP_TOKEN)) this.assistedSignupToken = json.getString(JSON_ASSISTED_SIGNUP_TOKEN);
			
			if(json.has(JSON_SUGGESTED_EMAIL_EXISTS)) this.suggestedEmailExists = json.getBoolean(JSON_SUGGESTED_EMAIL_EXISTS);
			
			if(json.has(JSON_SUGGESTED_USERNAME_CHANGED)) this.suggestedUsernameChanged = json.getBoolean(JSON_SUGGESTED_USERNAME_CHANGED);

			if(json.has(JSON_SUGGESTED_EMAIL)) this.suggestedEmail = json.getString(JSON_SUGGESTED_EMAIL);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), getClass().getSimpleName(), e);
		}
	}
	
	public AssistedSignupData(Parcel parcel) {
		// Reads in exactly the order writeToParcel writes; action is taken as it is, while the
		// other strings pass through nullifyIfNecessary.
		this.action = parcel.readString();
		
		this.userID = nullifyIfNecessary(parcel.readString());

		this.username = nullifyIfNecessary(parcel.readString());
		
		this.accessToken = nullifyIfNecessary(parcel.readString());

		this.suggestedName = nullifyIfNecessary(parcel.readString());

		this.suggestedUsername = nullifyIfNecessary(parcel.readString());

		this.suggestedEmail = nullifyIfNecessary(parcel.readString());

		this.assistedSignupToken = nullifyIfNecessary(parcel.readString());
		
		boolean[] emailExistsAndUsernameChanged = new boolean[2];
		
		// readBooleanArray requires the target length to equal the written length, so this must
		// stay 2 to match writeToParcel.
		parcel.readBooleanArray(emailExistsAndUsernameChanged);
		
		this.suggestedEmailExists = emailExistsAndUsernameChanged[0];
		
		this.suggestedUsernameChanged = emailExistsAndUsernameChanged[1];
	}
	
	public AuthCredentials getAuthCredentials() {
		// Wraps the token only when one is present; without a token, callers get null rather than
		// credentials.
		return (this.accessToken!=null?new AuthCredentials(this.accessToken):null);
	}
	
	public boolean isAuthenticated() {
		return this.accessToken!=null;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getSuggestedName() {
		return suggestedName;
	}	
	
	public String getSuggestedUsername() {
		return suggestedUsername;
	}

	public String getAssistedSignupToken() {
		return assistedSignupToken;
	}
	
	public boolean isSuggestedEmailExists() {
		return suggestedEmailExists;
	}
	
	public boolean isSuggestedUsernameChanged() {
		return suggestedUsernameChanged;
	}
	
	public String getSuggestedEmail() {
		return suggestedEmail;
	}
	
	private String nullifyIfNecessary(String str) {
		// The comparison ignores letter case, so a stored value reading NULL or Null also comes
		// back as a Java null.
		if(str == null || str.toLowerCase().equals("null")) str = null;
		return str;
	}
	
	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the parcel.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the parcel layout, so any added field must be written and read at
		// the same position in both methods.
		dest.writeString(this.action);
		
		dest.writeString(this.userID);

		dest.writeString(this.username);
		
		dest.writeString(this.accessToken);

		dest.writeString(this.suggestedName);

		dest.writeString(this.suggestedUsername);
		
		dest.writeString(this.suggestedEmail);
		
		dest.writeString(this.assistedSignupToken);
		
		boolean[] emailExistsAndUsernameChanged = new boolean[2];
		
		emailExistsAndUsernameChanged[0] = this.suggestedEmailExists;
		
		emailExistsAndUsernameChanged[1] = this.suggestedUsernameChanged;
		
		dest.writeBooleanArray(emailExistsAndUsernameChanged);
	}

	/**
	 * Required by the Parcelable contract; Android looks up this static field to rebuild instances
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AssistedSignupData> CREATOR
	= new Parcelable.Creator<AssistedSignupData>() {
		
		@Override
		public AssistedSignupData createFromParcel(Parcel in) {
			return new AssistedSignupData(in);
		}

		@Override
		public AssistedSignupData[] newArray(int size) {
			return new AssistedSignupData[size];
		}
	};
}
