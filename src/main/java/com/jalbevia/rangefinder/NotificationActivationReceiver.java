/*
 * Relays a notification tap to the app's launch screen. A broadcast that carries both a
 * notification ID and a URL starts StartupActivity with the same two extras copied over. Any other
 * broadcast is logged and otherwise ignored.
 */
package com.jalbevia.rangefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationActivationReceiver extends BroadcastReceiver {
    private static final String	TAG			        = "NotificationActivationReceiver";
    public static final String  ACTION_NOTIFICATION_ACTIVATED = "com.jalbevia.rangefinder.NotificationActivationReceiver.ACTION_NOTIFICATION_ACTIVATED";
    public static final String  EXTRA_NOTIFICATION_ID = "com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID";
    public static final String  EXTRA_NOTIFICATION_URL = "com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL";
    public static final String 	DATA_TYPE 		= "com.jalbevia.rangefinder/notification";
    public static final String 	DATA_SCHEME 	= "jalbevia";

    public NotificationActivationReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // Both extras must be present; a broadcast missing either one starts nothing.
        if (intent.hasExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_ID)
            && intent.hasExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_URL)) {
            // The default of 0 cannot apply here, because the extra's presence was checked above.
            int noteID = intent.getIntExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_ID, 0);
            String noteURL = intent.getStringExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_URL);
            Intent plzIntent = new Intent(context, StartupActivity.class);
            plzIntent.setAction(Intent.ACTION_MAIN);
            plzIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // A receiver's Context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from such a context.
            plzIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            plzIntent.putExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_ID, noteID);
            plzIntent.putExtra(NotificationActivationReceiver.EXTRA_NOTIFICATION_URL, noteURL);
            context.startActivity(plzIntent);
        }
    }
}
