/*
 * Shows the app's web pages in a WebView with back, reload, forward and done controls, and logs
 * the user in through the bound service first. Loading is indirect: loadPageFromIntent asks
 * servicePlz for an autologin address for the EXTRA_URI path, the answer arrives as a broadcast,
 * and serviceReceiver passes it to webView.loadUrl. The page callbacks then drive the loading
 * indicator and the button states. Because the request needs the service, a page is only requested
 * after onServicePlzConnected has run, or when a new intent arrives after that. On the connections
 * page, when isKDDIPhone() holds, jQuery code is injected to add a button that calls back into
 * Java through the IAWA script object.
 */
package com.jalbevia.rangefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalbevia.clientplz.views.ChattyLinearLayout;

public class InAppWebActivity extends ActivityPlz
	implements View.OnClickListener, ChattyLinearLayout.OnSizeChangedListener {
	
	private static final String TAG = "InAppWebActivity";
	
	/**
	 * Server-relative paths; a path passed as EXTRA_URI goes to servicePlz.getAutologinURI, and
	 * the address that comes back is what gets loaded.
	 */
	public static final String URI_SETTINGS = "/mobile/inapp/settings/";
	public static final String URI_NOTIFICATIONS = "/mobile/inapp/settings/notifications/";
	public static final String URI_LINKEDACCOUNTS = "/mobile/inapp/settings/connections/";
	
	
	/**
	 * Intent extra keys: EXTRA_URI is read in loadPageFromIntent, EXTRA_FINISH_MSG and
	 * EXTRA_SHOW_ADD_ACCOUNTS_TOUR in onCreate, and EXTRA_SHOW_ADD_FRIENDS in the done-button
	 * handler.
	 */
	public static final String EXTRA_URI = "com.jalbevia.rangefinder.InAppWebActivity.uri";
	public static final String EXTRA_SHOW_ADD_FRIENDS = "com.jalbevia.rangefinder.InAppWebActivity.friends";
	public static final String EXTRA_SHOW_ADD_ACCOUNTS_TOUR = "addaccountstour";
	public static final String EXTRA_FINISH_MSG = "com.jalbevia.rangefinder.InAppWebActivity.finish_msg";
	
    /**
     * Matched with contains against each finished page URL, so any address that holds this segment
     * anywhere triggers the injection.
     */
    public static final String CONNECTIONS_PATH = "/settings/connections/";
	
	
	
	/**
	 * True while serviceReceiver is registered; keeps registration and unregistration paired
	 * across onCreate, onResume and onPause.
	 */
	private boolean didRegister = false;
	
	private ChattyLinearLayout contentLayout;
	
	private ImageButton backButton;
	private ImageButton reloadButton;
	private ImageButton forwardButton;
	
	private Button doneButton;
	
	private WebView webView;
	
	private View controlsView;
	
	private Menu menu;
	
	private LinearLayout loadingLayout;
	
	/**
	 * Set when a page starts and while an autologin request is pending, cleared when a page
	 * finishes; setSpinnerState reads it to show or hide the loading indicator.
	 */
	private boolean isNavigating = false;
	
	/**
	 * Exposed to page JavaScript as IAWA by setupWebView; its method is only called from the
	 * button that injectAuOnePhotoAirConnection adds, which is why the unused warning is
	 * suppressed.
	 */
	private final Object scriptObject = new Object() {
		@SuppressWarnings("unused")
		public void connectPhotoAir() {
			KDDIAuOnePhotoAir.launchPhotoAir(InAppWebActivity.this);
		}
	};
	
	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String data) {
			// Returning true means the app handled the address and the WebView does not load it;
			// the false at the end lets the WebView navigate by itself.
			final Uri uri = Uri.parse(data);
			
			if (uri != null) {
				final String scheme = uri.getScheme();
				
				// sms links go to whichever app handles ACTION_VIEW for that address.
				if ("sms".equalsIgnoreCase(scheme)) {
					final Intent openSms = new Intent(Intent.ACTION_VIEW);
					openSms.setData(uri);
					startActivity(openSms);
					return true;
				}
				
				// Pages of other sites open in the browser; only the app's own pages get the IAWA bridge.
				if (isOtherSite(uri)) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
			}
			
			return false;
		}
		
		@Override
		public void onPageStarted(final WebView webView, final String url, final Bitmap favIcon) {
			Log.d(TAG, "onPageStarted: " + url);
			
			// Every page start and finish updates the indicator and the buttons, because
			// canGoBack, canGoForward and getUrl change with navigation.
			isNavigating = true;
			setSpinnerState();
			adjustControls();
		}
		
		@Override
		public void onPageFinished(final WebView webView, final String url) {
			Log.d(TAG, "onPageFinished: " + url);
			
			// Checked on every finished load, so reloads and back navigation to this page also get
			// the injection.
			if (url.contains(InAppWebActivity.CONNECTIONS_PATH) && KDDIAuOnePhotoAir.isKDDIPhone()) {
				InAppWebActivity.this.injectAuOnePhotoAirConnection(url);
			}
			isNavigating = false;
			setSpinnerState();
			adjustControls();
		}
	};
	
	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the app shows the dialog itself; the page's script
			// waits until result is confirmed, and the dialog cannot be cancelled, so OK is the
			// only way to release it.
			new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.javascript_prompt_dialog_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {	
			// OK resolves the script's confirm() to true through result.confirm, and Cancel
			// resolves it to false through result.cancel.
			new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.javascript_prompt_dialog_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						}
					})
				.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.create()
				.show();
			return true;
		}
	};
	
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(final Context context, final Intent intent) {
            // Only the autologin reply is acted on; ServicePlzGotLocationFix is registered too but
            // only reaches the log.
            final String action = intent.getAction();

            Log.d(TAG, "The web view says MOO: " + action);

            // TODO: handle the autologin error case
            
            if ("com.jalbevia.clientplz.service.ServicePlzAutologinGet".equals(action)
                    && intent.getBooleanExtra("com.jalbevia.clientplz.service.success", false)) {
                final String uri = intent.getStringExtra("com.jalbevia.clientplz.service.resultData");

                if (uri != null) {
                	webView.loadUrl(uri);
                }
            }
		}	
	};
	
    /**
     * Message codes for controlsHandler; visibility changes are posted, so they run after the
     * current callback returns, and a delayed indicator hide can be withdrawn.
     */
    private final static int MSG_SHOWCONTROLS = 1;
    private final static int MSG_HIDECONTROLS = 2;
    private final static int MSG_SHOWACTIVITY = 3;
    private final static int MSG_HIDEACTIVITY = 4;

    private final Handler controlsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
            case MSG_SHOWCONTROLS:
                controlsView.setVisibility(View.VISIBLE);
                break;
                
            case MSG_HIDECONTROLS:
                controlsView.setVisibility(View.GONE);
                break;

            case MSG_SHOWACTIVITY:
                loadingLayout.setVisibility(View.VISIBLE);
                break;
                
            case MSG_HIDEACTIVITY:
                // INVISIBLE rather than GONE keeps the indicator's space in the layout, so hiding
                // it does not move the other views.
                loadingLayout.setVisibility(View.INVISIBLE);
                break;
            }
        }
    };
    
	
	/**
	 * Wires the views and listeners and sets up the WebView but loads nothing; the first page
	 * request waits for onServicePlzConnected.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inappwebview);
		
		contentLayout = (ChattyLinearLayout) findViewById(R.id.InAppWebViewContentLayout);
		
		backButton = (ImageButton) findViewById(R.id.InAppWebViewBackButton);
		reloadButton = (ImageButton) findViewById(R.id.InAppWebViewReloadButton);
		forwardButton = (ImageButton) findViewById(R.id.InAppWebViewForwardButton);
		
		doneButton = (Button) findViewById(R.id.InAppWebViewDoneButton);
		
		webView = (WebView) findViewById(R.id.InAppWebViewWebView);
		
		loadingLayout = (LinearLayout) findViewById(R.id.InAppWebViewLoadingLayout);
		
		controlsView = findViewById(R.id.InAppWebViewControlsView);
		
		contentLayout.setOnSizeChangedListener(this);
		
		backButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		
		setupWebView();
		registerForBroadcasts();
		// Runs before any page exists, so back, forward and reload all start disabled.
		adjustControls();
		
		final Intent intent = this.getIntent();
		
		if(intent != null){
			// EXTRA_FINISH_MSG replaces the done button's label; without it the text from the
			// layout stays.
			if(intent.hasExtra(InAppWebActivity.EXTRA_FINISH_MSG)){
				doneButton.setText(intent.getStringExtra(InAppWebActivity.EXTRA_FINISH_MSG));
			}
			
			if(intent.getBooleanExtra(EXTRA_SHOW_ADD_ACCOUNTS_TOUR, false)){
				showPlzTourDialog();
			}
		}
	}
	
	/**
	 * The stored intent is replaced first because loadPageFromIntent reads getIntent(); without
	 * setIntent the previous EXTRA_URI would be requested again.
	 */
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		Log.d(TAG, "New intent: " + intent.toString());
		
		setIntent(intent);
		loadPageFromIntent();
	}
	
	public Menu getMenu() {
		return menu;
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Does nothing on the first resume, because onCreate already registered the receiver and
		// didRegister is still true.
		registerForBroadcasts();
		
		Log.d(TAG, "Resuming webview timers");
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one.
		webView.resumeTimers();
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// The receiver is dropped while the screen is paused, so an autologin reply broadcast
		// during that time is not received.
		unregisterForBroadcasts();	
		
		Log.d(TAG, "Pausing webview timers");
		webView.pauseTimers();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Account info is synced on exit; failures are only logged, so super.onDestroy still runs.
		try {
			if (servicePlz != null) {
				Log.d(TAG, "Synching account info...");
				servicePlz.synchAccountInfo();
			}
		} catch (Exception e) {
			Log.e(TAG, "onDestroy", e);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onServicePlzConnected() {
		super.onServicePlzConnected();
		
		Log.d(TAG, "onServicePlzConnected");
		
		// The page request needs servicePlz, so the first load happens here rather than in
		// onCreate.
		loadPageFromIntent();
	}
	
	private void loadPageFromIntent() {
		try {
			final Intent intent = this.getIntent();
			
			Log.d(TAG, "Loading page from intent: " + intent);
			
			if (intent != null) {
				// An intent without extras makes getExtras() return null; the exception that
				// follows is caught below and nothing loads.
				final String uri = intent.getExtras().getString(EXTRA_URI);
				
				if (uri != null) {
					// With no service yet the request is skipped without notice;
					// onServicePlzConnected tries again with the same intent.
					if (servicePlz != null) {
						// The indicator is shown now, before the autologin reply arrives as a
						// broadcast and serviceReceiver calls loadUrl.
						isNavigating = true;
						setSpinnerState();
						servicePlz.getAutologinURI(uri);
						
						Log.d(TAG, "Loading URI: " + uri);
					}
				}
			} 
		} catch (Exception e) {
			Log.e(TAG, "loadPageFromIntent", e);
		}
	}
	
	private void adjustControls() {
		backButton.setEnabled(webView.canGoBack());
		
		final String urlStr = webView.getUrl();		
		// getUrl is null until a first page starts, so reload stays disabled until then.
		reloadButton.setEnabled(urlStr != null);
		
		forwardButton.setEnabled(webView.canGoForward());
	}
	
	public void setSpinnerState() {
		if (isNavigating) {
			// Withdraws a delayed hide still pending from the previous page, so it cannot hide the
			// indicator during this load.
			controlsHandler.removeMessages(MSG_HIDEACTIVITY);
			controlsHandler.sendEmptyMessage(MSG_SHOWACTIVITY);
		} else {
			// Short delay before removing activity indicator.
			controlsHandler.sendEmptyMessageDelayed(MSG_HIDEACTIVITY, 1000);
		}
	}
	
	private void registerForBroadcasts() {
		// onCreate and onResume both ask; a second registration would deliver each result twice.
		if (didRegister) {
			return;
		}
		Log.d(TAG, "Registering!");
		
		final IntentFilter serviceFilter = new IntentFilter();
		serviceFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAutologinGet");
		serviceFilter.addAction("com.jalbevia.clientplz.service.ServicePlzGotLocationFix");
		// Only senders that hold the C2D_MESSAGE permission can deliver to this receiver; the null
		// handler makes onReceive run on the main thread, where webView may be touched.
		registerReceiver(serviceReceiver, serviceFilter, Manifest.permission.C2D_MESSAGE, null);
		
		didRegister = true;
	}
	
	private void unregisterForBroadcasts() {
		Log.d(TAG, "Unregistering");
		
		if (didRegister) {
			unregisterReceiver(serviceReceiver);
			didRegister = false;
		}
	}
	
	private void setupWebView() {
		final WebSettings webSettings = webView.getSettings();
		
		// JavaScript is needed for the page alerts, the injected jQuery code and the IAWA bridge;
		// saved passwords, form data, zoom, extra windows and file access are turned off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		webSettings.setAllowFileAccess(false);
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		// The name IAWA must match the IAWA.connectPhotoAir() call in the injected script.
		webView.addJavascriptInterface(scriptObject, "IAWA");
	}
	private void injectAuOnePhotoAirConnection(String url) {
		Uri uri = Uri.parse(url);
		String baseUrl = uri.getScheme()+"://"+uri.getHost();
		if(uri.getPort()>0) {
			baseUrl+=":"+uri.getPort();
		}
		StringBuilder sb = new StringBuilder();
		// Builds a javascript: address that runs an immediately invoked function, with jQuery as
		// $, inside the current page, so the page must already provide jQuery.
		sb.append("javascript:(");
		sb.append("function($) { ");
		sb.append("$('#m_settings_connections > ul').prepend('<li><div id=\"photo_air_connect\"><img src=\""); sb.append(baseUrl); sb.append("/static/img/m_photoair_button.png\" height=\"78\" width=\"240\" /></div></li>'); ");
		// Unbinding before binding leaves only one click handler on the element with that id when
		// the script runs more than once.
		sb.append("$('#photo_air_connect').unbind('click');"); 
		sb.append("$('#photo_air_connect').bind('click', function() { IAWA.connectPhotoAir(); });");
		sb.append("})(jQuery)");

		webView.loadUrl(sb.toString());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Back steps through the WebView history and closes the screen only when there is no
		// history left; either way the key counts as handled.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;	
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
	    	case R.id.InAppWebViewBackButton:
	    		if (webView.canGoBack()) {
	        		webView.goBack();	
	    		}
	    		
	    		break;
	    	
	    	case R.id.InAppWebViewReloadButton:
				webView.reload();
				break;
	    	
	    	case R.id.InAppWebViewForwardButton:
	    		if (webView.canGoForward()) {
	    			webView.goForward();
	    		}
	    		
	    		break;
	    	
	    	case R.id.InAppWebViewDoneButton:
	    		// Service errors, including a null servicePlz, are caught so the screen still
	    		// closes.
	    		try {
					servicePlz.synchAccountInfo();
					servicePlz.logFunnel("android-signup", 3, "android-webview-done-click", null);
				} catch (Exception e) {
					Log.e("JalbeVia", "InAppWebActivity", e);
				}
		final Intent intent = this.getIntent();
		// getBoolean returns false when the extra is absent, so the friends screen opens only when
		// it was asked for.
		final boolean doShowAddFriends = intent.getExtras().getBoolean(EXTRA_SHOW_ADD_FRIENDS);
		if(doShowAddFriends){
			//show friends workflow here
			final Intent friendIntent = new Intent(this, FriendsFromContactsActivity.class);
			friendIntent.putExtra("com.jalbevia.rangefinder.FriendsFromContactsActivity.fromSignUp", true);
			startActivity(friendIntent);
		}
		// finish runs whether or not the friends screen was started.
		finish();
	    		break;
		}
	}

    /**
     * Compares the layout height with the screen height below the top of the visible frame; equal
     * means the layout fills that space. For example, on an 800 px screen with top 38, a height of
     * 762 shows the controls, while a shrink to 462 hides them.
     */
    public void onChattyLinearLayoutSizeChanged(ChattyLinearLayout layout) {
    	Rect visibleFrame= new Rect();
    	Window window= getWindow();
    	window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	int childHeight = layout.getHeight();
    	
    	if (childHeight == (dm.heightPixels-visibleFrame.top)) {
    		controlsHandler.sendEmptyMessage(MSG_SHOWCONTROLS);    		
    	} else {
    		controlsHandler.sendEmptyMessage(MSG_HIDECONTROLS);
    	}
    }
    
    private void showPlzTourDialog(){
    	
    	createPlzTourDialog().show();
    	
    }
    
    /**
     * Builds the tour dialog from the addfriendstour layout, with one OK button that dismisses it;
     * the dialog is returned unshown, and showPlzTourDialog shows it.
     */
    public Dialog createPlzTourDialog(){
    	
    	final PlzTourDialog.Builder customBuilder = new PlzTourDialog.Builder(this);
    	
    	customBuilder.setLayout(R.layout.addfriendstour);
    	customBuilder
    		.setTourTitle("Welcome to jalbevia!")
    		.setCloseButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    		});
    		
    	customBuilder.create();
    	final Dialog dialog = customBuilder.create();
    	
    	return dialog;
    	
    	
    }
    


}
