/*
 * A base MapActivity that binds ServicePlz when created and, once connected, gives subclasses the
 * service as servicePlz, along with the onServicePlzConnected and onServicePlzDisconnected hooks.
 * Subclasses that return true from wantsLocationTracker get a ping to the service every 3 seconds
 * while resumed, driven by a handler message that reschedules itself. wantsFullscreen decides the
 * window flag in onCreate. Pinging starts from both onResume and the connection callback, and
 * stops on pause, disconnect and destroy.
 */
package com.jalbevia.rangefinder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;

/**
 * Derived from MapActivity to give easy access to ServicePlz.
 */

public class MapActivityPlz extends MapActivity {
	private static final String TAG = "MapActivityPlz";
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; subclasses must check
	 * it before each call.
	 */
	protected IServicePlz servicePlz;
	private HandlerPlz handlerPlz;
	private static final int MSG_PING_LOCATION_TRACKER = 1;
	/**
	 * Delay in milliseconds between pings, passed to sendEmptyMessageDelayed.
	 */
	private static final int LOCATION_TRACKER_PING_INTERVAL = 3000;
	/**
	 * Prevents a second chain of ping messages from starting and lets a running chain stop at its
	 * next turn.
	 */
	private boolean locationPingingEnabled = false; 
	
	/**
	 * MapActivity requires this method; no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	protected boolean wantsLocationTracker() {
		return false;
	}
	
	protected boolean wantsFullscreen() {
		return false;
	}
	
	/**
	 * Pings once, then schedules the next call while pinging is enabled; for example, if the
	 * service is not yet bound at the first call, only that ping is skipped and the retry comes
	 * 3000 ms later.
	 */
	private void pingLocationTracker() {
		if (servicePlz != null) {
			try {
				servicePlz.pingLocationTracker();
			} catch (Exception e) {
				Log.e(TAG, "pingLocationTracker", e);
			}
		}
		
		if (handlerPlz != null && locationPingingEnabled) {
			handlerPlz.sendEmptyMessageDelayed(MSG_PING_LOCATION_TRACKER, LOCATION_TRACKER_PING_INTERVAL);
		}
	}
	
	private void startPingingLocationTracker() {
		// Both onResume and onServicePlzConnected call this; the flag turns the later call into a
		// no-op, so only one message chain runs.
		if (wantsLocationTracker() && !locationPingingEnabled) {
			locationPingingEnabled = true;
			pingLocationTracker();
		}
	}
	
	private void stopPingingLocationTracker() {
		locationPingingEnabled = false;
		
		if (handlerPlz != null) {
			// Removing the queued message ends the chain at once instead of after one more ping.
			handlerPlz.removeMessages(MSG_PING_LOCATION_TRACKER);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (wantsFullscreen()) {
        	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // Created before binding, because the connection callback can start pinging through it.
        handlerPlz = new HandlerPlz();
        
        servicePlz = null;
        Intent i = new Intent(this, ServicePlz.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
		// plzConn.
		bindService(i, plzConn, Context.BIND_AUTO_CREATE);
	}
	
	protected class HandlerPlz extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_PING_LOCATION_TRACKER:
				pingLocationTracker();
				break;
			}
		}
		
	}
	
    private final BroadcastReceiver apiReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalbevia.clientplz.service.ServicePlzNetworkActivityFinish".equals(action)) {
            	Log.d(TAG, "ga dispatch");
            }
        }   
    };
    
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter iff = new IntentFilter();
        iff.addAction("com.jalbevia.clientplz.service.ServicePlzNetworkActivityFinish");
        // Registered on every resume and unregistered in onPause, which keeps the two balanced;
        // the receiver only logs.
        this.registerReceiver(apiReceiver, iff);
		
		startPingingLocationTracker();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        this.unregisterReceiver(apiReceiver);

		stopPingingLocationTracker();
	}
	
	@Override
	public void onDestroy() {
		// Pings stop before unbinding, so no queued ping message fires after the activity is
		// destroyed.
		stopPingingLocationTracker();
		unbindService(plzConn);
		super.onDestroy();
	}	
	
	/**
	 * This method gets called as soon as the service is ready.
	 * Feel free to override it in child Activities.
	 */
	protected void onServicePlzConnected() {
		try {
			startPingingLocationTracker();			
		} catch (Exception e) {
			Log.e(TAG, "onServicePlzConnected", e);
		}
	}
	
	protected void onServicePlzDisconnected() {
		stopPingingLocationTracker();
	}
	
	private final ServiceConnection plzConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// The cast requires the returned binder object itself to implement IServicePlz.
			servicePlz = (IServicePlz) obj;
			onServicePlzConnected();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			// Cleared first, so the disconnect hook and any later ping see no service.
			servicePlz = null;
			onServicePlzDisconnected();
		}
	};
}
