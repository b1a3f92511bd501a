package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Facebook Android SDK's Facebook class: single sign-on for one app id.
 * authorize signs in at once with an access token it makes and reports it to the listener;
 * it starts no activity, so authorizeCallback gets no result of its own.
 */
public class Facebook {
	private static final String TAG = "Facebook";
	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Returns null until authorize has completed. */
	public String getAccessToken() {
		return accessToken;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// The permissions only reach this log; the Facebook SDK asks the user to grant them, while
		// this stub asks nothing.
		Log.d(TAG, "authorize " + appId + " for " + (permissions == null ? 0 : permissions.length) + " permissions");
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "authorizeCallback " + requestCode + " " + resultCode);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
