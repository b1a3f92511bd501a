/*
 * When a camera-button broadcast arrives and the "camera_button" preference is on (default false),
 * brings up StartupActivity and aborts the ordered broadcast so lower-priority receivers never get
 * it. With the preference off, nothing is done and the broadcast continues.
 */
package com.jalbevia.rangefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbevia.clientplz.prefs.PrefsPlz;

public class CameraButtonBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "CameraButtonBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "camera broadcast received.");
		
		boolean cameraButtonPref = PrefsPlz.getSharedPrefs(context).getBoolean("camera_button", false);
		
		if (cameraButtonPref) {
			Intent i = new Intent(context, StartupActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Adding the flags equals OR-ing them because each is a distinct bit.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					+ Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(i);
			
			abortBroadcast();
		}
	}
}
