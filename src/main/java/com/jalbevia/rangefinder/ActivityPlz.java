/*
 * Base activity that binds to the client service in onCreate and unbinds in onDestroy, keeping the
 * bound interface in servicePlz for subclasses. Pinging runs on resume and on connect. While the
 * activity is resumed and a subclass opts in through wantsLocationTracker, a handler message loop
 * calls the service's location-tracker ping every 3000 ms; upkeep is pinged once each time. It
 * also owns a single progress dialog, a flag for an outstanding startActivityForResult, keyboard
 * helpers, and a check that compares the package's signing certificate with a built-in one.
 */
package com.jalbevia.rangefinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;

public class ActivityPlz extends Activity {
	
	private static final String TAG = "ActivityPlz";
	
	public static final String EXTRA_NOTE_TO_CANCEL = "com.jalbevia.rangefinder.ActivityPlz.note_to_cancel";
    
	private InputMethodManager inputMan;    
    /**
     * Null until plzConn reports a connection and again after a disconnect; every call through it
     * here checks for null first.
     */
    protected IServicePlz servicePlz;
    
    /**
     * Milliseconds, passed to sendEmptyMessageDelayed, so one ping about every 3 seconds.
     */
    private static final int LOCATION_TRACKER_PING_INTERVAL = 3000;
    private static final int MSG_PING_LOCATION_TRACKER = 1;
    private HandlerPlz handlerPlz;
    /**
     * Keeps the ping loop alive: pingLocationTracker re-posts only while this is true, and it
     * stops a second loop being started.
     */
    private boolean locationPingingEnabled;
    
    private boolean waitingForResult;
    
    private static final String PRODUCTION_SIGNING_CERT_CHARS =
			"3082020730820170a00302010202044bfeb48a300d06092a864886f70d01010505003047310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a706963706c7a2e636f6d3020170d3130303532373138303630325a180f32313130303530333138303630325a3047310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a706963706c7a2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100da53d6210d379c4426b90015030de9c5e80f786799d109d3e98d18384a6d42c212ededd739e6e8dce55f382b03cca48be25806de393d1806149ae8e60c5c7bcce1c6627989eab27c861326ebfbf1bc0f9f9b62ac0d511966d839c804ab44fb0e3775c9833e91acef765906e9d746fedfc4e0bde8cbb8194c73e5ccaed0fd972b0203010001300d06092a864886f70d01010505000381810050327e32ca75b16a0035507434b4fc9fb7afe15afc6394aceb7bb35de183c4be1c6fe7df0d88d3c5d8ce09919a3fce5b44c0f4091743a34eb2cb1ede85a344bc15f1139a98603b4e8a6d9f619aff1897c21d729efe6e0020d538568976edf8bac7074ec5129e111acb356091ba97e4ac4b9cfc6ac6cc7260fabc162c26e8480f";
    
    /**
     * Returns true as soon as one of the package's signatures, in char form, equals the stored
     * certificate string. Any exception, such as a failed package lookup, is logged and gives
     * false.
     */
    public static boolean isProductionBuild(Context context) {
        boolean result = false;
        PackageManager packMan;
        try {
            packMan = context.getPackageManager();
            PackageInfo packInfo = packMan.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packInfo.signatures;
            for (Signature sig : signatures) {
                if (PRODUCTION_SIGNING_CERT_CHARS.equals(sig.toCharsString())) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isProduction", e);
        }
        return result;
    }
    
    private ProgressDialog progressDialog;
    
    protected void showProgress() {
        showProgress(getString(R.string.post_link_web_progress_loading));
    }
    
	protected void showProgress(String message) {
        showProgress(message, true);
    }
    
	/**
	 * Only one dialog exists at a time. While it is showing, later calls change only its message,
	 * and their cancelable flag is ignored until hideProgress or a cancel clears it.
	 */
	protected void showProgress(String message, boolean cancelable) {
        // A dialog is already up, so only its text is replaced; no second dialog is stacked.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	// Cleared before the hook runs so the hook may call showProgress and get a fresh
            	// dialog instead of updating the cancelled one.
            	progressDialog = null;
            	handleProgressDialogCancelled();
            }
        });
        progressDialog.setMessage(message);
        progressDialog.show();
    }
	
	/**
	 * Empty by default; subclasses override it to react when the user backs out of a cancelable
	 * progress dialog.
	 */
	protected void handleProgressDialogCancelled() {}

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected boolean isShowingProgress() {
        return (progressDialog != null);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Fullscreen is chosen by the subclass hook; the flag is cleared otherwise so the window
        // never keeps a leftover fullscreen state.
        if (wantsFullscreen()) {
        	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        handlerPlz = new HandlerPlz();
        inputMan = null;
        servicePlz = null;
        locationPingingEnabled = false;
        waitingForResult = false;
        Intent serviceIntent = new Intent(ActivityPlz.this, ServicePlz.class);
        // Binding is asynchronous, so servicePlz stays null until plzConn's onServiceConnected
        // runs; BIND_AUTO_CREATE starts the service if it is not running.
        bindService(serviceIntent, plzConn, BIND_AUTO_CREATE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// If the service is not bound yet, the first ping is skipped but the loop still re-posts,
    	// and onServicePlzConnected pings again once binding completes.
    	startPingingLocationTracker();
    	pingUpkeep();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	stopPingingLocationTracker();
    }
    
    @Override
    public void onDestroy() {
    	// The loop is stopped before unbinding so no queued message fires against a released
    	// connection.
    	stopPingingLocationTracker();
    	hideProgress();
        unbindService(plzConn);
        super.onDestroy();
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	// Set before launching so waitingForResult() is already true while the other activity
    	// runs; onActivityResult clears it.
    	waitingForResult = true;
    	super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	waitingForResult = false;
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected boolean waitingForResult() {
    	return waitingForResult;
    }
	
	/**
	 * Looked up on first use and cached for the rest of the activity's life.
	 */
	protected InputMethodManager getInputManager() {
		if (inputMan == null) {
			inputMan = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return inputMan;
	}
	
	protected void hideSoftKeyboard(IBinder windowToken) {
		getInputManager().hideSoftInputFromWindow(windowToken, 0);
	}
	
	protected void showSoftKeyboard(View v) {
		v.requestFocus();
		getInputManager().showSoftInput(v, 0);
	}
	
	/**
	 * Runs the pings that were skipped if onResume came before binding finished; the flag check in
	 * startPingingLocationTracker keeps a resume-started loop from being doubled.
	 */
	protected void onServicePlzConnected() {
		try {
			startPingingLocationTracker();
			pingUpkeep();
		} catch (Exception e) {
    		Log.e(TAG, "onServicePlzConnected", e);
		}
	}
	
	/**
	 * The app's own web address, the base address its pages are served from; null while the
	 * service is not bound.
	 */
	protected Uri getAppAddress() {
		try {
			if (servicePlz != null) {
				// An empty path, query and fragment makes the service return its base URI.
				return Uri.parse(servicePlz.getURIForPathQueryFragment(""));
			}
		} catch (Exception e) {
			Log.e(TAG, "getAppAddress", e);
		}
		return null;
	}
	
	/**
	 * True for a web page (http or https) that is not on the app's own host. Such pages belong in
	 * the browser, out of reach of the app's script bridges.
	 */
	protected boolean isOtherSite(Uri uri) {
		// Example: with the app host equal to the link's host the result is false; an ftp link is
		// false whatever its host; while the service is unbound every http or https link counts as
		// another site.
		final Uri app = getAppAddress();
		return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
				&& (app == null || !app.getHost().equalsIgnoreCase(uri.getHost()));
	}
	
	protected void onServicePlzDisconnected() {
		stopPingingLocationTracker();
	}
	
	/**
	 * Stores or clears servicePlz and forwards to the overridable connected and disconnected
	 * hooks.
	 */
	private final ServiceConnection plzConn = new ServiceConnection() {
    	@Override 
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		servicePlz = (IServicePlz)service;
    		onServicePlzConnected();
    	}
    	@Override 
    	public void onServiceDisconnected(ComponentName className) {
    		servicePlz = null;
    		onServicePlzDisconnected();
    	}
	};
	
	protected boolean wantsLocationTracker() {
		return false;
	}
	
	protected boolean wantsFullscreen() {
		return false;
	}
	
	/**
	 * dismissDialog throws for an id that was never shown; the exception is only logged at debug
	 * level.
	 */
	protected void dismissDialogSafely(int id) {
		try {
			dismissDialog(id);
		} catch (Exception e) {
			Log.d(TAG, "dismissDialogSafely", e);
		}
	}
	
	/**
	 * One step of the loop. Service errors are logged and do not end the loop; the next step is
	 * queued only while pinging stays enabled.
	 */
	private void pingLocationTracker() {
		try {
			if (servicePlz != null) {
				servicePlz.pingLocationTracker();
			}
		} catch (Exception e) {
			Log.e(TAG, "pingLocationTracker", e);
		}
		if (handlerPlz != null && locationPingingEnabled) {
			handlerPlz.sendEmptyMessageDelayed(MSG_PING_LOCATION_TRACKER, LOCATION_TRACKER_PING_INTERVAL);
		}
	}
	
	private void startPingingLocationTracker() {
		// Does nothing for activities that did not opt in, or when a loop is already running.
		if (wantsLocationTracker() && !locationPingingEnabled) {
			locationPingingEnabled = true;
			pingLocationTracker();
		}
	}
	
	private void pingUpkeep() {
		try {
			if (servicePlz != null) {
				servicePlz.pingUpkeep();
			}
		} catch (Exception e) {
			Log.e(TAG, "pingUpkeep", e);
		}
	}
	
	private void stopPingingLocationTracker() {
		// The flag is cleared before removing messages so a ping that is already running does not
		// queue another.
		locationPingingEnabled = false;
		if (handlerPlz != null) {
			handlerPlz.removeMessages(MSG_PING_LOCATION_TRACKER);
		}
	}
    
    /**
     * Created in onCreate on the main thread, so it uses that thread's looper and each ping runs
     * on the UI thread.
     */
    protected class HandlerPlz extends Handler {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PING_LOCATION_TRACKER:
                	pingLocationTracker();
                    break;
            }
    	}
    }
    
}
