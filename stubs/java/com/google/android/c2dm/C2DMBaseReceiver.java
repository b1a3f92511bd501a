package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM client library's C2DMBaseReceiver: the service the push service's
 * intents are delivered to. A REGISTRATION intent carries registration_id, error or
 * unregistered; a RECEIVE intent carries a message in its extras.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// Every error, SERVICE_NOT_AVAILABLE included, only reaches onError here; the C2DM
			// library's receiver also schedules a retried registration with backoff for that
			// error.
			if (error != null) {
				onError(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				getSharedPreferences(C2DMessaging.PREFS, MODE_PRIVATE).edit().remove(C2DMessaging.PREF_REGISTRATION_ID).commit();
				onUnregistered(this);
			} else if (registrationId != null) {
				getSharedPreferences(C2DMessaging.PREFS, MODE_PRIVATE).edit().putString(C2DMessaging.PREF_REGISTRATION_ID, registrationId).commit();
				onRegistered(this, registrationId);
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
