package com.jalbevia.rangefinder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.service.ServicePlz;

/**
 * Handles C2DM registration and push messages. Messages that carry an app_uri become status-bar
 * notifications.
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	// Constant for logging.
	private static final String TAG = "C2DMReceiver";
	
	// The sender name.
	static final String SENDER_ID = "push-sender@mail.example";

	public C2DMReceiver() {
		super(SENDER_ID);
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "C2DM GOT REGISTRATION: " + registrationId);
		
		// If we got this, we should send it to the server.
		Intent i = new Intent(context, ServicePlz.class);
		i.setAction("com.jalbevia.clientplz.service.ServicePlzC2DMRegister");
		i.putExtra("com.jalbevia.clientplz.service.C2DMRegistrationID", registrationId);
		// The registration ID is only handed to ServicePlz through the C2DMRegister action.
		// Delivering it to the server is up to the service.
		context.startService(i);
	}

	@Override
	public void onUnregistered(Context context) {
		// Only logs the stored ID. Nothing is cleared here.
		String registrationId = PrefsPlz.getSharedPrefs(context).getString(
				"deviceRegistrationID", null);

		Log.i(TAG, "C2DM GOT DEREGISTRATION: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "C2DM GOT MESSAGE");

		Bundle c2dmData = intent.getExtras();
		if (c2dmData != null) {
			NotificationManager noteMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// Get information from the intent.
			String alert = intent.getStringExtra("alert");    // Information to show in the notification.
			String extraText = intent.getStringExtra("extra_text");
			String noteText = intent.getStringExtra("note_text");
			String appURI = intent.getStringExtra("app_uri");  // Internal app URI that determines what to show.
			String pushType = intent.getStringExtra("push_type");

			// Use the push type, if it is present, to generate a unique ID for the notification --
			// although this should lead to only one of a particular type of notification on a device.
			int noteID = 3;
			if (pushType != null) {
				noteID += Math.abs(pushType.hashCode());
			}

			// Pushes without app_uri are dropped and show no notification.
			if (appURI != null) {
				Log.d(TAG, "app URI: " + appURI);
								
				// Create the intent to be broadcast if the user taps on the notification.
				Intent c2dmIntent = new Intent("com.jalbevia.rangefinder.NotificationActivationReceiver.ACTION_NOTIFICATION_ACTIVATED");
				c2dmIntent.putExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID", noteID);
				c2dmIntent.putExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL", appURI);
				// PendingIntents with the same request code 0 are told apart by action and data,
				// not extras. A distinct URI per app_uri keeps them separate. Equal URIs share
				// one, and FLAG_UPDATE_CURRENT overwrites its extras.
				c2dmIntent.setDataAndType(Uri.parse("jalbevia://" + appURI), "com.jalbevia.rangefinder/notification");
				Log.d(TAG, "c2dm intent: " + c2dmIntent.toString());

				// Create notification. Simple icon for now.
				Notification note = new Notification(R.drawable.icn_status,
						noteText,  // Ticker text.
						System.currentTimeMillis());

				// Set the latest event information and assign the pending intent.
				PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, c2dmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// alert becomes the title and extra_text the body. note_text is only the ticker.
				note.setLatestEventInfo(this, alert, extraText, pendIntent);

				// Tell the notification manager to display the notification.
				noteMan.notify(noteID, note);
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "C2DM: ERROR: " + errorId);
	}

}
