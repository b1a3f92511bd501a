/*
 * Forwards every broadcast it receives to ServicePlz as a startService request with the
 * INTENT_ALARM_UPKEEP action; nothing from the incoming intent, extras included, is passed along.
 */
package com.jalbevia.clientplz.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Catches alarms and pokes the ServicePlz.
 */
public class AlarmPlzReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent){
    	Log.d("AlarmPlzReceiver", "blargle!");
    	Intent serviceIntent = new Intent(context, ServicePlz.class);
    	serviceIntent.setAction(ServicePlz.INTENT_ALARM_UPKEEP);
    	context.startService(serviceIntent);
    }
}
