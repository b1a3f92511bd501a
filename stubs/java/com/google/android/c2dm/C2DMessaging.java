package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the C2DM client library's C2DMessaging: keeps the app's registration id and asks
 * the push service for one. The push service's answer, a new id, is handed to the app's
 * <package>.C2DMReceiver service as a REGISTRATION intent, as the push service does.
 */
public class C2DMessaging {
	private static final String TAG = "C2DMessaging";
	static final String PREFS = "com.google.android.c2dm";
	static final String PREF_REGISTRATION_ID = "registration_id";

	/** Returns "" when the app has no registration id. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_REGISTRATION_ID, "");
	}

	public static void register(Context context, String senderId) {
		Log.d(TAG, "register for " + senderId);
		Intent i = new Intent(C2DMBaseReceiver.REGISTRATION);
		i.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		// A random UUID is made here; unlike the C2DM library, no REGISTER intent reaches the push
		// service.
		i.putExtra("registration_id", UUID.randomUUID().toString());
		context.startService(i);
	}
}
