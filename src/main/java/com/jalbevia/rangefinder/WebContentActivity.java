/*
 * Hosts the app's web pages in a WebView and bridges them to native features. The page calls the
 * activity by navigating to jalbevia-scheme URLs, which the WebViewClient turns into URLInvocation
 * objects for processInvocation. The activity answers by loading javascript: URLs built by
 * executeJavascript, which can pass an expression's value to a method of scriptObject, exposed to
 * the page as WCA. Those callbacks post to the Handler to reload or finish. Receivers registered
 * in onCreate and released in onDestroy push connectivity, auth and notification changes into the
 * page, gated by flags the page sets; the start page loads only after the service connects.
 */
package com.jalbevia.rangefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.jalbevia.clientplz.data.AssistedSignupData;
import com.jalbevia.clientplz.data.FacebookAppInfoData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.clientplz.data.URLInvocation;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.util.FBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebContentActivity extends TitleBarActivityPlz {
	
	private static final String TAG = "WebContentActivity";
	
	private static final String PQF_DASHBOARD_FRAGMENT = "#/dashboard/";
	private static final String PQF_NETWORK_FRAGMENT = "#/";
	private static final String PQF_PROFILE_FRAGMENT = "#/profile/";
	private static final String PQF_INTERESTING_FRAGMENT = "#/interesting/";
	private static final String PQF_NO_FEATURE_BASE = "/minline/rangefinder";
	private static final String PQF_PRINT_FEATURE_BASE = "/minline/rangefinder/prints";
	
	/**
	 * Prefixes the dashboard fragment with the base path, for example
	 * "/minline/rangefinder/prints#/dashboard/" when prints are enabled; onPageFinished recognises
	 * the dashboard by the same fragment suffix.
	 */
	public static String getDashboardPath() {
		return getBasePath() + PQF_DASHBOARD_FRAGMENT;
	}
	
	public static String getNetworkPath() {
		return getBasePath() + PQF_NETWORK_FRAGMENT;
	}
	
	public static String getProfilePath() {
		return getBasePath() + PQF_PROFILE_FRAGMENT;
	}
	
	public static String getInterestingPath() {
		return getBasePath() + PQF_INTERESTING_FRAGMENT;
	}
	
	/**
	 * The base is chosen on every call from AppUtils.shouldEnablePrints, so all four paths follow
	 * the current setting rather than one fixed when the class loads.
	 */
	private static String getBasePath() {
		if (AppUtils.shouldEnablePrints()) return PQF_PRINT_FEATURE_BASE;
		return PQF_NO_FEATURE_BASE;
	}
	
	// activity request IDs
	private static final int REQ_LOGIN = 31;
	/**
	 * Request code for the Twitter linking screen opened by startTwitterLogin; onActivityResult
	 * has no case for it, so its result only gets the superclass and title-bar-logo handling.
	 */
	private static final int REQ_TWITTER_ASSISTED = 32;
	
	// intent extras
	public static final String EXTRA_URI = "webcontentactivity.uri";
	/**
	 * When both extras are present, loadURIFromIntent uses this path-query-fragment and ignores
	 * EXTRA_URI; the path is turned into a full address by servicePlz.
	 */
	public static final String EXTRA_PQF = "webcontentactivity.pqf";
	
	// capabilities keys
	private static final String CAPABILITIES_HAS_DASHBOARD = "hasDashboard";
	private static final String CAPABILITIES_ASSISTED_SIGNUP_FACEBOOK = "supportsAssistedSignupFacebook";
	private static final String CAPABILITIES_ASSISTED_SIGNUP_TWITTER = "supportsAssistedSignupTwitter";
	
	// menu options
	private static final int MENU_HOME_POSITION = 26;
	/**
	 * The *_POSITION values are order keys passed to Menu.add, while MENU_HOME, MENU_REFRESH and
	 * MENU_PROFILE are the item IDs that prepareOptionsMenu looks up and onOptionsItemSelected
	 * switches on.
	 */
	private static final int MENU_REFRESH_POSITION = 27;
	private static final int MENU_PROFILE_POSITION = 28;
	private static final int MENU_HOME = 2;
	private static final int MENU_REFRESH = 3;
	private static final int MENU_PROFILE = 4;
	
	// dialogs
	private static final int DIALOG_FIRST_RUN = 0;
	/**
	 * Approving the privacy notice leads into DIALOG_FIRST_RUN; both dialogs are built in
	 * onCreateDialog.
	 */
	private static final int DIALOG_SHOW_PRIVACY_NOTICE = 1;
	
	// handler msgs
	private static final int MSG_LOADINTENT = 1;
	/**
	 * Posted by the WCA callbacks so that reloading and finishing run on the thread that created
	 * the handler, not on the thread the page calls in on.
	 */
	private static final int MSG_FINISH = 2;
	
	// pretty date indices
	private static final int PRETTY_DATE_SECONDS = 0;
	/**
	 * Each PRETTY_DATES row holds, at these indices, an upper bound in seconds, a divisor where 0
	 * means the string takes no number, and the string resources for the "then" and "now"
	 * wordings. Rows rise by bound so getDate can take the first that fits; weeks, months and
	 * years count as 7, 28 and 336 days.
	 */
	private static final int PRETTY_DATE_DIVISOR = 1;
	private static final int PRETTY_DATE_STRING_ID_THEN = 2;
	private static final int PRETTY_DATE_STRING_ID_NOW = 3;
	
	// pretty date
	private static final long [][] PRETTY_DATES = new long [][] {
		new long[] {
			60L, 0, R.string.pretty_date_then_1_minute, R.string.pretty_date_now_1_minute
		},
		new long[] {
			60L*2, 0, R.string.pretty_date_then_many_minutes, R.string.pretty_date_now_many_minutes
		},
		new long[] {
			60L*60, 60L, R.string.pretty_date_then_1_hour, R.string.pretty_date_now_1_hour
		},
		new long[] {
			60L*60*2, 0, R.string.pretty_date_then_many_hours, R.string.pretty_date_now_many_hours
		},
		new long[] {
			60L*60*24, 60L*60, R.string.pretty_date_then_1_day, R.string.pretty_date_now_1_day
		},
		new long[] {
			60L*60*24*2, 0, R.string.pretty_date_then_many_days, R.string.pretty_date_now_many_days
		},
		new long[] {
			60L*60*24*7, 60L*60*24, R.string.pretty_date_then_1_week, R.string.pretty_date_now_1_week
		},
		new long[] {
			60L*60*24*7*2, 0, R.string.pretty_date_then_many_weeks, R.string.pretty_date_now_many_weeks
		},
		new long[] {
			60L*60*24*7*4, 60L*60*24*7, R.string.pretty_date_then_1_month, R.string.pretty_date_now_1_month
		},
		new long[] {
			60L*60*24*7*4*2, 0, R.string.pretty_date_then_many_months, R.string.pretty_date_now_many_months
		},
		new long[] {
			60L*60*24*7*4*12, 60L*60*24*7*4, R.string.pretty_date_then_1_year, R.string.pretty_date_now_1_year
		},
		new long[] {
			60L*60*24*7*4*12*2, 0, R.string.pretty_date_then_many_years, R.string.pretty_date_now_many_years
		},
		new long[] {
			60L*60*24*7*4*12*100, 60L*60*24*7*4*12, R.string.pretty_date_then_1_century, R.string.pretty_date_now_1_century
		},
		new long[] {
			60L*60*24*7*4*12*100*2, 0, R.string.pretty_date_then_many_centuries, R.string.pretty_date_now_many_centuries
		},
		new long[] {
			60L*60*24*7*4*12*100*20, 60L*60*24*7*4*12*100, R.string.pretty_date_then_1_millenium, R.string.pretty_date_now_1_millenium
		},
	};
	
	private WebView webView;
	private boolean isForeground;
	/**
	 * Stays false until the page sends registerForAuthUpdates; until then noteReceiver and
	 * jalbeviaUrlReceiver drop incoming intents, so content is only pushed once the page has
	 * registered.
	 */
	private boolean authRequested;
	/**
	 * Set and cleared by the page's register and unregister auth commands; authChangedReceiver
	 * forwards auth changes only while it is true.
	 */
	private boolean observingAuth;
	/**
	 * Same pattern for connectivity: connReceiver forwards changes to the page only while the page
	 * has asked for reachability updates.
	 */
	boolean observingConnection;
	private ConnectivityManager connMan;
	/**
	 * The right title-bar button's mode as last sent by setNavInfo, such as "refresh", "grid",
	 * "list" or null; onClick reads it to pick the JavaScript to run.
	 */
	private String rightButtonState;
	/**
	 * True once the page has set the nav button itself, after which page start and finish leave
	 * the button alone. Every native navigation (loadURIFromIntent, showProfile and the like)
	 * resets it to false so the progress state shows again.
	 */
	private boolean navButtonSetByJavascript;
	private boolean showHome;
	private boolean showRefresh;
	/**
	 * The notification intent whose content was last pushed with showContent; showContentCallback
	 * cancels its notification on success and then clears it.
	 */
	private Intent noteIntent;
	/**
	 * Created lazily in startFacebookLogin and reused, so authorizeWithFacebookSingleSignon and
	 * the Facebook branch of onActivityResult depend on that having run first.
	 */
	private Facebook facebook;
	/**
	 * Guards authRelatedBroadcastReceiver against double registration and against unregistering
	 * while not registered, which Android rejects with IllegalArgumentException.
	 */
	private boolean registeredForAuthRelatedBroadcasts;
	
	/**
	 * Exposed to the page as WCA by setupWebView; executeJavascript passes the value of an
	 * expression to one of these methods by name, or null when the expression throws.
	 */
	private final Object scriptObject = new Object() {
		// Null, the empty string and the literal "false" count as failure; any other text, such as
		// "true" or "0", counts as success.
		private boolean resultWasSuccessful(final String result) {
			return result != null && result.length() > 0 && !result.equals("false");
		}
		
		// Receives the boolean from the location check built in updateAuthToken. When true, the
		// slug from servicePlz is placed inside unescape(...); when false, or when the slug is
		// null, String.format writes "null" and the page gets updateAuthToken(null).
		public void updateAuthTokenCallback(final boolean result) {
			try {
				// a page that is not at the app's own address gets no slug
				String authString = result ? servicePlz.getWebAuthSlug() : null;
				
				String js = "JALBEVIA.tunnel.updateAuthToken(unescape(%s))";
				if (authString == null) {
					js = "JALBEVIA.tunnel.updateAuthToken(%s)";
				}
				
				executeJavascript(String.format(js, authString));
			}
			catch (final Exception error) {
				Log.e(TAG, "scriptObject.updateAuthTokenCallback", error);
			}
		}
		
		// Any answer except "ignore", including null when the page's back handler threw, finishes
		// the activity; the page returns "ignore" to keep the user here after handling back
		// itself.
		public void backCallback(final String result) {
			Log.d(TAG, "back callback: " + result);
			if (result == null || !result.equals("ignore")) {
				handler.sendEmptyMessage(MSG_FINISH);
			}
		}
		
		// On failure, as in dashboardCallback and refreshContentCallback, the start address from
		// the launch intent is reloaded through MSG_LOADINTENT.
		public void refreshCallback(final String result) {
			if (!resultWasSuccessful(result)) {
				handler.sendEmptyMessage(MSG_LOADINTENT);
			}
		}
		
		public void dashboardCallback(final String result) {
			if (!resultWasSuccessful(result)) {
				handler.sendEmptyMessage(MSG_LOADINTENT);
			}
		}
		
		// Only a successful display cancels the notification; the ID must be positive because
		// getIntExtra returns the -1 default when the extra is absent. noteIntent is cleared only
		// on success, so a failed display keeps both the notification and the intent.
		public void showContentCallback(final String result) {
			if (resultWasSuccessful(result)) {
				Log.d(TAG, "Show content was successful. Cancelling notification");
				if (noteIntent != null && noteIntent.hasExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID")) {
					int noteID = noteIntent.getIntExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID", -1);
					if (noteID > 0) {
						NotificationManager noteMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						noteMan.cancel(noteID);
					}
				}
				noteIntent = null;
			} else {
				Log.d(TAG, "Notification display failed. not cancelling notification");
			}
		}
		
		public void refreshContentCallback(final String result) {
			if (!resultWasSuccessful(result)) {
				Log.d(TAG, "Content refresh failed. Doing a hard refresh");
				handler.sendEmptyMessage(MSG_LOADINTENT);
			}
		}
		
		// Both wrappers share getDate and differ only in the string column: index 2 here and index
		// 3 for getTakenPrettyDate.
		public String getPrettyDate(final String picDate) {
			return getDate(picDate, PRETTY_DATE_STRING_ID_THEN);
		}		
		
		public String getTakenPrettyDate(final String takenDate) {
			return getDate(takenDate, PRETTY_DATE_STRING_ID_NOW);
		}
		
		// Turns a Unix time in seconds into the string of the first PRETTY_DATES row whose bound
		// is at least the age. For 3000 s, the 60 and 120 rows are passed, the 3600 row fits and
		// its divisor 60 gives 50, which is formatted into that row's string. For 100 s the search
		// stops at the 120 row, whose divisor 0 leaves result 0, so its string is used as is.
		private String getDate(final String incomingDateString, int stringIdIndex){
			String prettyDate = "";
			
			long incomingDate = 0;
			
			// falls back to 0 seconds if the value is not a valid number
			try {
				incomingDate = Integer.parseInt(incomingDateString);
			}
			catch (Throwable t) {
				incomingDate = 0;
			}
			
			long currentDateInSeconds = System.currentTimeMillis() / 1000;
			long dateDiffInSeconds = currentDateInSeconds - incomingDate;
			
			// A time in the future counts as zero seconds old and lands in the first row.
			if (dateDiffInSeconds < 0) {
				dateDiffInSeconds = 0;
			}
			
			boolean breakLoop = false;
			// An age past the last bound, 2000 of the 336-day years, passes every row and returns
			// the empty string.
			for (int i = 0; i < PRETTY_DATES.length && breakLoop == false; i++) {
				// stop at the first matching range; default to "" if none matches
				if (dateDiffInSeconds > PRETTY_DATES[i][PRETTY_DATE_SECONDS]) {
					continue;
				}
				breakLoop = true;
				
				long result = 0;
				// Make sure we're not dividing by zero, and if so, set result to zero.
				if ( PRETTY_DATES[i][PRETTY_DATE_DIVISOR] > 0) {					
					result = dateDiffInSeconds / PRETTY_DATES[i][PRETTY_DATE_DIVISOR];
				}
				int stringResourceId = (int)PRETTY_DATES[i][stringIdIndex];
				// Only the zero-divisor rows reach this branch: each row with a non-zero divisor
				// is reached only with ages above twice that divisor, so its quotient is at least
				// 2. For example, the 86400 row is reached only above 7200 s, giving at least 2
				// hours.
				if (result == 0) {
					prettyDate = getResources().getString(stringResourceId);
				}
				else {
					prettyDate = String.format(getResources().getString(stringResourceId), result);
				}
			}
			
			return prettyDate;
		}

		// Lets the page read the same prints flag that picks the base path.
		public boolean shouldEnablePrints() {
			return AppUtils.shouldEnablePrints();
		}
	};
	
	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(final String message, final int lineno, final String sourceID) {
			Log.d(TAG, String.format("console message (%s:%d) %s", sourceID, lineno, message));
		}
		
		// Only logs; quotaUpdater is not called here, so this method grants no extra quota.
		@Override
		public void onExceededDatabaseQuota(
				final String url,
		        final String databaseIdentifier,
		        final long currentQuota,
		        final long estimatedSize,
		        final long totalUsedQuota,
		        final WebStorage.QuotaUpdater quotaUpdater) {
			Log.d(TAG, String.format("onExceededDatabaseQuota: %s, %s, (%d/%d) (%d)", url, databaseIdentifier, totalUsedQuota, currentQuota, estimatedSize));
		}
	};
	
	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.d(TAG, "shouldOverrideUrlLoading: " + url);
			
			boolean result = false;
			
			final Uri uri = Uri.parse(url);
			if ("jalbevia".equals(uri.getScheme())) {
				final URLInvocation invoke = new URLInvocation(uri);
				processInvocation(invoke);
				executeJavascript("window.JALBEVIA.tunnel.que_ready = true;");
				
				result = true;
			}
			// Pages of other sites open in the browser; only the app's own pages get the WCA bridge.
			else if (isOtherSite(uri)) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				result = true;
			}
			
			return result;
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			Log.d(TAG, "onPageStarted: " + url);
			if (!navButtonSetByJavascript) {
				setNavButtonState("progress");
			}
		}
		
		@Override
		public void onPageFinished(final WebView view, final String url) {
			Log.d(TAG, "onPageFinished: " + url);
			
			try {
				if (!navButtonSetByJavascript) {
					setNavButtonState(null);
				}
				
				if (url.endsWith(PQF_DASHBOARD_FRAGMENT)) {
					// new user who is not logged in and just hit the dashboard
					final SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(WebContentActivity.this);
					if (!servicePlz.isAuthenticated() && PrefsPlz.isFirstRun(sharedPrefs)) {
						PrefsPlz.setFirstRun(sharedPrefs, false);
						try {
							// the privacy notice is only shown on KDDI phones
							if (KDDIAuOnePhotoAir.isKDDIPhone()) {
								showDialog(DIALOG_SHOW_PRIVACY_NOTICE);
							}
							else {
								showDialog(DIALOG_FIRST_RUN);
								
							}
						}
						catch (final WindowManager.BadTokenException error) {
							Log.d(TAG, "Activity no longer active, not showing first run dialog");
						}
					}
				}
			}
			catch (final RemoteException error) {
				Log.e(TAG, "onPageFinished", error);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError: " + description);
			// load failed. try to load local html content
			if (view.canGoBack()) {
				view.goBack();
			}
			
			loadErrorContent();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onReceivedSslError: " + error.toString());
			
			// never proceed past certificate errors
			handler.cancel();
		}
	};
	
	private final BroadcastReceiver connReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// connected() is evaluated for this log line on every change, even when the page is
			// not observing.
			Log.d(TAG, "connectivity changed: " + connected());
			
			if (observingConnection) {
				updateReachability();
			}
		}
	};

	private final BroadcastReceiver jalbeviaUrlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "notification received intent");
			// Same gate as noteReceiver: an intent is acted on only after the page registered for
			// auth updates and while waitingForResult() reports false.
			if (authRequested && !waitingForResult()) {
				requestURLDisplay(intent);
			}
		}
	};
	
	private final BroadcastReceiver noteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "notification received intent");
			if (authRequested && !waitingForResult()) {
				requestNotificationDisplay(intent);
			}
		}
	};
	
	private final BroadcastReceiver authChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalbevia.clientplz.ClientPlzAuthChanged".equals(action)) {
				if (observingAuth) {
					updateAuthToken();
				}
			}
		}
	};
	
	/**
	 * Runs the loads and finishes requested from WCA callbacks.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case MSG_LOADINTENT:
					loadURIFromIntent();
					break;
					
				case MSG_FINISH:
					finish();
					break;
			}
		}
	};
	
	private final BroadcastReceiver authRelatedBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final Bundle extras = intent.getExtras();
			
			// Only this action unregisters the receiver, so after a Facebook app-info broadcast it
			// stays registered until sign-up completes or the activity is destroyed. On success
			// with data that is not yet authenticated, SignupActivity is opened with that data; a
			// failed result only hides progress.
			if ("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete".equals(action)) {
				// this is the result of the assisted authentication
				unregisterForAuthRelatedBroadcasts();
				hideProgress();
				if (extras.getBoolean("com.jalbevia.clientplz.service.success")) {
					final AssistedSignupData assData = extras.getParcelable("com.jalbevia.clientplz.service.resultData");
					if (!assData.isAuthenticated()) {
						
						final Intent signupIntent = new Intent(WebContentActivity.this, SignupActivity.class);
						signupIntent.putExtra("com.jalbevia.rangefinder.SignupActivity", assData);
						startActivity(signupIntent);
					}
				}
			}
			// Second step of startFacebookLogin when no access token was cached: the permissions
			// listed in the service's app info are requested through Facebook single sign-on.
			if ("com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo".equals(action)) {
				// this is the result of startFacebookLogin
				final FacebookAppInfoData fbAppInfo = extras.getParcelable("com.jalbevia.clientplz.service.fbappinfo");
				if (fbAppInfo != null) {
					authorizeWithFacebookSingleSignon(fbAppInfo.getPermissions());
				} 
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcontent);
		
		noteIntent = null;
		connMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		observingConnection = false;
		
		registerReceivers();
		
		webView = (WebView)findViewById(R.id.WebContentWebView);
		isForeground = false;
		authRequested = false;
		rightButtonState = null;
		navButtonSetByJavascript = false;
		
		setupWebView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		updateForeground();
		
		// Resume the WebKit Timers for Javascript
		Log.d(TAG, "Resuming webview timers");
		// WebView timers are global to the process, so resuming and pausing them here affects
		// every WebView in the app.
		webView.resumeTimers();
	}
	
	@Override
	public void onPause() {
		isForeground = false;
		updateForeground();
		// Timers are left running while the superclass flag showingActivityAd is set.
		if (!(this.showingActivityAd)) {
			// Pause the WebKit Timers for Javascript
			Log.d(TAG, "Pausing webview timers");
			webView.pauseTimers();
		}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Releases the four receivers from registerReceivers, and the auth-related receiver if it
		// is still registered.
		unregisterReceivers();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		webView.freeMemory();
		
		super.onLowMemory();
	}

	/**
	 * Compares the full locale string, language and country together, with the one saved in
	 * preferences; setupWebView uses the result to decide whether to drop the web caches.
	 */
	private boolean hasLanguageChanged() {
		final String currentLanguageCode = Locale.getDefault().toString();
		final SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		return !currentLanguageCode.equals(PrefsPlz.getLastKnownLanguageCode(sharedPrefs));
	}
	
	private void updateLanguage() {
		final String currentLanguageCode = Locale.getDefault().toString();
		final SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		PrefsPlz.setLastKnownLanguageCode(sharedPrefs, currentLanguageCode);
	}
	
	private boolean hasAppVersionChanged() {
		final int currentAppVersion = AppUtils.getAppVersionCode(this);
		final SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		return currentAppVersion != PrefsPlz.getLastKnownAppVersion(sharedPrefs);
	}
	
	private void updateAppVersion() {
		final int currentAppVersion = AppUtils.getAppVersionCode(this);
		final SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		PrefsPlz.setLastKnownAppVersion(sharedPrefs, currentAppVersion);
	}
	
	/**
	 * Shared by onCreateOptionsMenu and onPrepareOptionsMenu, so it adds an item only when it is
	 * missing and removes home and refresh when the page has hidden them through setNavInfo. The
	 * profile item is added whenever prints are enabled and is never removed here.
	 */
	private void prepareOptionsMenu(final Menu menu) {
		if (showHome) {
			if (menu.findItem(MENU_HOME) == null) {
				menu
				.add(Menu.NONE, MENU_HOME, MENU_HOME_POSITION, R.string.menu_home)
				.setIcon(R.drawable.ic_menu_home);
			}
		}
		else {
			menu.removeItem(MENU_HOME);
		}
		
		if (showRefresh) {
			if (menu.findItem(MENU_REFRESH) == null) {
				menu
				.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH_POSITION, R.string.menu_refresh)
				.setIcon(R.drawable.ic_menu_refresh);
			}
		}
		else {
			menu.removeItem(MENU_REFRESH);
		}
		if (AppUtils.shouldEnablePrints() && (menu.findItem(MENU_PROFILE) == null)) {
			menu
			.add(Menu.NONE, MENU_PROFILE, MENU_PROFILE_POSITION, R.string.menu_profile)
			.setIcon(R.drawable.ic_menu_profile);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		prepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		prepareOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case MENU_REFRESH:
				requestContentRefresh();
				break;
			case MENU_HOME:{
				onLogoClicked();
				break;
			}
			case MENU_PROFILE:
				showProfile();
				break;
			default:
				// Items this activity does not own go to the superclass, whose return value is
				// passed on.
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	protected void logout() {
		// clear the web caches and history so nothing of the previous
		// account is kept
		webView.clearCache(true);
		webView.clearHistory();
		
		super.logout();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// The back key is always consumed; the page's back() decides through backCallback whether
		// the activity finishes. Other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			executeJavascript("JALBEVIA.tunnel.back()", "backCallback");
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * The receiver is registered first so neither reply broadcast is missed. With a cached access
	 * token the service signs in with it directly; otherwise the service is asked for the Facebook
	 * app info, which arrives through authRelatedBroadcastReceiver and continues in
	 * authorizeWithFacebookSingleSignon.
	 */
	private void startFacebookLogin() {
		try {
			registerForAuthRelatedBroadcasts();
			showProgress();
			
			if (facebook == null) {
				facebook = FBUtil.getNewFacebook(isProductionBuild(this));
			}
			
			final String accessToken = facebook.getAccessToken();
			if (accessToken != null) {
				servicePlz.assistAuthenticationWithToken("facebook", accessToken);
			}
			else {
				servicePlz.getFacebookAppInfo();
			}
		} 
		catch (RemoteException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
	
	private void startTwitterLogin() {
		// Finds the Twitter entry in the provider's "services" data and opens the account-linking
		// screen in assisted sign-up mode under REQ_TWITTER_ASSISTED.
		final Uri uri = ProviderPlz.CONTENT_URI.buildUpon().fragment("services").build();		
		final Cursor c = managedQuery(uri, null, null, null, null);		
		final SharingServicesData twitterService = SharingServicesData.getSharingService(c, "twitter");
		c.close();
		
		final Intent intent = new Intent(this, PostPicLinkAccountActivity.class);
		intent.putExtra("com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraSharingService", twitterService);
		intent.putExtra("com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraAssistedSignup", true);
		startActivityForResult(intent, REQ_TWITTER_ASSISTED);
	}
	
	private void authorizeWithFacebookSingleSignon(final String[] permissions) {
		// Requires facebook to have been set by startFacebookLogin. On success the new token goes
		// to the service, and progress stays shown until the assisted sign-up broadcast hides it;
		// error and cancel hide progress here.
		facebook.authorize(this, permissions, new Facebook.DialogListener() {
			
			@Override
			public void onComplete(Bundle values) {
				try {
					final String accessToken = facebook.getAccessToken();
					servicePlz.assistAuthenticationWithToken("facebook", accessToken);		
					
				}
				catch (RemoteException e) {
					Log.e(getClass().getSimpleName(), "facebook.authorize: onComplete", e);
				}
			}
			
			@Override
			public void onFacebookError(FacebookError e) {
				hideProgress();
				Log.e(getClass().getSimpleName(), "facebook authorize onFacebookError: " + e.getMessage());
			}
			
			@Override
			public void onError(DialogError e) {
				hideProgress();
				Log.e(getClass().getSimpleName(), "facebook authorize onError: " + e.getMessage());			
			}
			
			@Override
			public void onCancel() {
				hideProgress();
				Log.d(getClass().getSimpleName(), "facebook authorize onCancel");			
			}
		});
	}
	
	private void registerForAuthRelatedBroadcasts() {
		// A retried sign-up asks again; a second registration would open a second sign-up screen.
		if (registeredForAuthRelatedBroadcasts) {
			return;
		}
		registeredForAuthRelatedBroadcasts = true;
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo");
		registerReceiver(authRelatedBroadcastReceiver, intentFilter);
	}
	
	private void unregisterForAuthRelatedBroadcasts() {
		if (registeredForAuthRelatedBroadcasts) {
			registeredForAuthRelatedBroadcasts = false;
			unregisterReceiver(authRelatedBroadcastReceiver);
		}
	}	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.TitleBarNavButton:
				// The nav button's action follows rightButtonState, and a null or unknown state
				// does nothing. Only "refresh" gets a callback, which reloads the start address on
				// failure.
				if (rightButtonState != null) {
					if (rightButtonState.equals("refresh")) {
						executeJavascript("JALBEVIA.tunnel.refresh()", "refreshCallback");
					}
					else if (rightButtonState.equals("grid")) {
						executeJavascript("JALBEVIA.tunnel.gridListToggle(\"grid\")");
					}
					else if (rightButtonState.equals("list")) {
						executeJavascript("JALBEVIA.tunnel.gridListToggle(\"list\")");
					}
				}
				break;
				
			default:
				super.onClick(view);
				break;
		}
	}
	
	@Override
	protected void onServicePlzConnected() {
		super.onServicePlzConnected();		
		// The start page is loaded only here, after the superclass has connected the service,
		// because loadURIFromIntent may need servicePlz to resolve EXTRA_PQF.
		loadURIFromIntent();
	}
	
	@Override
	protected void onLogoClicked() {
		executeJavascript("JALBEVIA.tunnel.showDashboard()", "dashboardCallback");
	}
	
	/**
	 * Deletes depth first, so a directory's contents go before the directory itself, since
	 * File.delete fails on a non-empty directory. A missing path is ignored.
	 */
	private void deleteFileOrDirectory(final File f) {
		if (f.exists()) {
			if (f.isDirectory()) {
				for (File dirFile : f.listFiles()) {
					deleteFileOrDirectory(dirFile);
				}
			}
			f.delete();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setupWebView() {
		
		// Turns off file access, saved passwords, form data, zoom and extra windows, and caps the
		// app cache at 4*1024*1024 = 4 MiB; storage goes under the app's cache directory in
		// web_appcache and web_db.
		WebSettings settings = webView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setAllowFileAccess(false);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(4*1024*1024);

		final Context appContext = getApplicationContext();
		final File cacheRoot = appContext.getCacheDir();
		
		final File appCacheDir = new File(cacheRoot, "web_appcache");
		final File dbDir = new File(cacheRoot, "web_db");
		String appCachePath = appCacheDir.getAbsolutePath();
		String dbDirPath = dbDir.getAbsolutePath();
		boolean clearCache = false;

		// Both checks run and each saves the new value, so the clearing happens once per change.
		// Only the app-cache folder and the WebView cache are dropped; the web_db databases are
		// kept.
		if (hasLanguageChanged()) {
			clearCache = true;
			updateLanguage();
		}
		
		if (hasAppVersionChanged()) {
			clearCache = true;
			updateAppVersion();
		}
		
		if (clearCache) {
			deleteFileOrDirectory(appCacheDir);
		}
		
		settings.setDatabasePath(dbDirPath);
		settings.setAppCachePath(appCachePath);
		
		webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		// The name WCA must match the one used in the javascript: URLs built by executeJavascript.
		webView.addJavascriptInterface(scriptObject, "WCA");
		
		if (clearCache) {
			webView.clearCache(true);
		}
		
		// The real address follows in onServicePlzConnected.
		webView.loadUrl("about:blank");
	}	
	
	private void loadResource(int resourceID) {
		// Reads the raw resource as UTF-8 in 2048-char chunks and percent-encodes it with
		// Uri.encode, because loadData treats non-base64 data as URL-encoded; it then loads as
		// text/html. An ID of 0 does nothing, and the stream is closed whatever happens.
		if (resourceID != 0) {
			final InputStream in = getResources().openRawResource(resourceID);
			final StringWriter content = new StringWriter();
			final char [] buffer = new char [2048];
			try {
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				int read = 0;
				while ((read = reader.read(buffer)) != -1) {
					content.write(buffer, 0, read);
				}
				
				String resource = Uri.encode(content.toString());
				webView.loadData(resource, "text/html", reader.getEncoding());
			}
			catch (final Exception error) {
				Log.e(TAG, "loadResource", error);
			}
			finally {
				try {
					in.close();
				}
				catch (final IOException error) {
					Log.e(TAG, "loadResource", error);
				}
			}
		}
	}
	
	private void loadErrorContent() {
		loadResource(R.raw.web_error);
	}
	
	private void loadURIFromIntent() {
		final Intent intent = getIntent();
		
		String uriString = null;
		
		// EXTRA_PQF wins over EXTRA_URI. If the service lookup throws, or neither extra is set,
		// nothing loads and the current page stays. Once a load starts, the nav button shows
		// progress and control of it returns to native code.
		final String pqf = intent.getStringExtra(EXTRA_PQF);
		if (pqf != null) {
			try {
				uriString = servicePlz.getURIForPathQueryFragment(pqf);
			}
			catch (final Exception error) {
				Log.e(TAG, "loadURIFromIntent", error);
			}
		}
		else {
			uriString = intent.getStringExtra(EXTRA_URI);
		}
		
		if (uriString != null) {
			webView.loadUrl(uriString);
			setNavButtonState("progress");
			navButtonSetByJavascript = false;
		}
	}
	
	private void registerReceivers() {
		// All registrations share one try, so a failure skips the ones after it. The notification
		// filter needs both the data type and the jalbevia scheme on the intent, and priority 1
		// orders it among receivers of an ordered broadcast.
		try {
			IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connReceiver, connFilter);
			
			IntentFilter noteFilter = new IntentFilter("com.jalbevia.rangefinder.NotificationActivationReceiver.ACTION_NOTIFICATION_ACTIVATED");
			noteFilter.addDataType("com.jalbevia.rangefinder/notification");
			noteFilter.addDataScheme("jalbevia");
			noteFilter.setPriority(1);
			registerReceiver(noteReceiver, noteFilter);
			
			IntentFilter authFilter = new IntentFilter("com.jalbevia.clientplz.ClientPlzAuthChanged");
			registerReceiver(authChangedReceiver, authFilter);

			IntentFilter jalbeviaUrlFilter = new IntentFilter("com.jalbevia.rangefinder.JalbeviaUriSchemeReceiver");
			registerReceiver(jalbeviaUrlReceiver, jalbeviaUrlFilter);
		}
		catch (final Exception error) {
			Log.e(TAG, "registerReceivers", error);
		}
	}
	
	private void unregisterReceivers() {
		unregisterReceiver(connReceiver);
		unregisterReceiver(noteReceiver);
		unregisterReceiver(authChangedReceiver);
		unregisterReceiver(jalbeviaUrlReceiver);
		unregisterForAuthRelatedBroadcasts();
	}
	
	private void processInvocation(final URLInvocation invoke) {
		try {
			// Only the "webtab" category is handled; other categories and unknown commands are
			// ignored. JSON errors from missing or mistyped args are caught and logged, and the
			// page only sees que_ready reset.
			String category = invoke.getCategory();
			if ("webtab".equals(category)) {
					String command = invoke.getCommand();
					JSONObject args = invoke.getArgs();
					if ("setNavInfo".equals(command)) {
						String rightButton;
						
						// A right_button that is absent or JSON null clears the button.
						// home_button and refresh_button keep their previous values when absent
						// and take effect the next time the options menu is prepared.
						if (args.isNull("right_button")) {
							rightButton = null;
						}
						else {
							rightButton = args.getString("right_button");
						}
						
						if (args.has("home_button")) {
							showHome = args.getBoolean("home_button");
						}
						
						if (args.has("refresh_button")) {
							showRefresh = args.getBoolean("refresh_button");
						}
						
						rightButtonState = rightButton;
						setNavButtonState(rightButton);
						navButtonSetByJavascript = true;
					}
					else if ("loadURL".equals(command)) {
						String publicURL;
						
						if (args.isNull("public_url")) {
							publicURL = null;
						}
						else {
							publicURL = args.getString("public_url");
						}
						
						if (publicURL != null && publicURL.length() > 0) {
							webView.loadUrl(publicURL);
						}
					}
					else if ("loadURLExternally".equals(command)) {
						String externalURL = null;
						
						if (args.isNull("url")) {
							externalURL = null;
						}
						else {
							externalURL = args.getString("url");
						}
						
						if (externalURL != null && externalURL.length() > 0) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(externalURL));
							startActivity(intent);
						}
						
					}
					else if ("forceReload".equals(command)) {
						loadURIFromIntent();
					}
					else if ("scrollToTop".equals(command)
							|| "registerForUploadUpdates".equals(command)
							|| "unregisterForUploadUpdates".equals(command)) {
						// ignored
					}
					else if ("registerForAuthUpdates".equals(command)) {
						// The token is pushed first, and authRequested is set before the pending
						// notification and URL from the launch intent are displayed. Later intents
						// arrive through the receivers.
						updateAuthToken();
						authRequested = true;
						requestNotificationDisplay(getIntent());
						requestURLDisplay(getIntent());
						observingAuth = true;
					}
					else if ("unregisterForAuthUpdates".equals(command)) {
						observingAuth = false;
					}
					else if ("registerForReachabilityUpdates".equals(command)) {
						observingConnection = true;
						updateReachability();
					}
					else if ("unregisterForReachabilityUpdates".equals(command)) {
						observingConnection = false;
					}
					else if ("requestSignup".equals(command)) {
						startSignIn(true);
					}
					else if ("requestSignin".equals(command)) {
						startSignIn(false);
					}
					else if ("requestChoosePic".equals(command)) {
						startChoosePicActivity();
					}
					else if ("requestTakePic".equals(command)) {
						startTakePicActivity();
					}
					else if ("requestPrints".equals(command)) {
						// Prints need a signed-in user; otherwise the network page is shown
						// instead.
						if (servicePlz != null && servicePlz.isAuthenticated()){
							startPrintsActivity();
						}
						else {
							showNetwork();	
						}
						
					}
					else if ("requestForegroundUpdate".equals(command)) {
						updateForeground();
					}
					else if ("requestCapabilities".equals(command)) {
						updateCapabilities();
					}
					else if ("requestAssistedSignup".equals(command)) {
						// A missing provider, or any provider other than facebook or twitter, does
						// nothing.
						if (args.has("provider")) {
							final String provider = args.getString("provider");
							
							if ("facebook".equals(provider)) {
								startFacebookLogin();
							}
							else if ("twitter".equals(provider)) {
								startTwitterLogin();
							}
						}
					}
					else if ("setBadgeString".equals(command)) {
						// ignored
					}
					else if ("console".equals(command)) {
						Log.d(TAG, "webtab console: " + args.toString());
					}	
				}
	
		}
		catch (final Exception error) {
			Log.e(TAG, "processInvocation", error);
		}
	}
	
	private void startSignIn(final boolean signup) {
		final Intent intent;
		
		// Both screens use REQ_LOGIN: sign-up opens SignupActivity and sign-in opens
		// AuthPlzActivity.
		if (signup) {
			intent = new Intent(this, SignupActivity.class);
		}
		else {
			intent = new Intent(this, AuthPlzActivity.class);
		}
		
		startActivityForResult(intent, REQ_LOGIN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		// RESULT_TITLEBAR_LOGO from any child returns the page to the dashboard.
		if (resultCode == RESULT_TITLEBAR_LOGO) {
			onLogoClicked();
		}
		
		switch (requestCode) {
			// The Facebook request code goes to the SDK so the sign-on started in
			// authorizeWithFacebookSingleSignon can finish; this needs facebook to be set.
			case FBUtil.REQ_FACEBOOK_DEFAULT_AUTH_ACTIVITY_CODE: {
				facebook.authorizeCallback(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	private void updateForeground() {
		// Sends the literal true or false; it runs from onResume and onPause and when the page
		// asks.
		final String js = String.format("JALBEVIA.tunnel.updateForeground(%s)", isForeground ? "true" : "false");
		executeJavascript(js);
	}
	
	private void updateCapabilities() {
		try {
			Log.d(TAG, "updateCapabilities");
			JSONObject dict = new JSONObject();
			// The values are the strings "true", not JSON booleans, so the page receives
			// {"hasDashboard":"true",...} as its argument object.
			dict.put(CAPABILITIES_HAS_DASHBOARD, "true");
			dict.put(CAPABILITIES_ASSISTED_SIGNUP_FACEBOOK, "true");
			dict.put(CAPABILITIES_ASSISTED_SIGNUP_TWITTER, "true");			
			final String js = String.format("JALBEVIA.tunnel.updateCapabilities(%s)", dict.toString());
			executeJavascript(js);
		}
		catch (final JSONException error) {
			Log.e(TAG, "updateCapabilities", error);
		}
	}
	
	
	private void updateAuthToken() {
		// the page checks that it is at the app's own address (scheme, host and port)
		final Uri app = getAppAddress();
		if (app != null) {
			String jsString = String.format("(document.location.protocol == \"%s:\" && document.location.host == \"%s\")", app.getScheme(), app.getEncodedAuthority());
			executeJavascript(jsString, "updateAuthTokenCallback");
		}
	}
	
	private boolean connected() {
		boolean conn = false;
		
		// No active network counts as disconnected.
		NetworkInfo info = connMan.getActiveNetworkInfo();
		if (info != null) {
			conn = info.isConnected();
		}
		
		return conn;
	}
	
	private void updateReachability() {
		final String js = String.format("JALBEVIA.tunnel.updateReachability(%s)", connected() ? "true" : "false");
		executeJavascript(js);
	}
	
	private void requestNotificationDisplay(final Intent intent) {
		Log.d(TAG, "Notification display requested: " + intent.toString());
		// The intent is kept in noteIntent so showContentCallback can cancel its notification
		// after a successful display.
		if (intent.hasExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID")) {
			// Only call showContent if the intent carries a notification ID and URL
			final String noteURL;
			if (intent.hasExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL")) {
				noteIntent = intent;
				noteURL = intent.getStringExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL");
				Log.d(TAG, String.format("Notification URL: %s", noteURL));
				showContent(noteURL);
			}
		}
	}
	
	private void requestURLDisplay(final Intent intent) {
		final Bundle extras = intent.getExtras();
		
		if (extras != null) {
			String url = extras.getString("com.jalbevia.rangefinder.url");
			if (url != null) {
				showContent(url);
			}
		}
	}
	
	private void showContent(String content) {
		// URLEncoder percent-encodes quotes and backslashes, so the content cannot end the
		// JavaScript string literal; unescape reverses the percent escapes inside the page.
		final String js = String.format("JALBEVIA.tunnel.showContent(unescape(\"%s\"))", URLEncoder.encode(content));
		executeJavascript(js, "showContentCallback");
	}
	
	protected void showProfile() {
		// Like showInteresting and showNetwork, this resolves the fragment path through the
		// service, loads it and returns the nav button to native progress display. Nothing happens
		// before the service is connected.
		if (webView != null && servicePlz != null) {
			try {
				webView.loadUrl(servicePlz.getURIForPathQueryFragment(getProfilePath()));
				setNavButtonState("progress");
				navButtonSetByJavascript = false;
			}
			catch (final RemoteException error) {
				Log.e(TAG, "onClick", error);
			}
		}		
	}
	
	protected void showInteresting() {
		if (webView != null && servicePlz != null) {
			try {
				webView.loadUrl(servicePlz.getURIForPathQueryFragment(getInterestingPath()));
				setNavButtonState("progress");
				navButtonSetByJavascript = false;
			}
			catch (final RemoteException error) {
				Log.e(TAG, "onClick", error);
			}
		}
	}
	
	protected void showNetwork() {
		if (webView != null && servicePlz != null) {
			try {
				webView.loadUrl(servicePlz.getURIForPathQueryFragment(getNetworkPath()));
				setNavButtonState("progress");
				navButtonSetByJavascript = false;
			}
			catch (RemoteException e) {
				Log.e(TAG, "onClick", e);
			}
		}		
	}
	
	private void requestContentRefresh() {
		executeJavascript("JALBEVIA.tunnel.refreshContent()", "refreshContentCallback");
	}
	
	private void executeJavascript(final String js) {
		executeJavascript(js, null);
	}
	
	private void executeJavascript(final String js, final String callbackMethod) {
		final String urlString;
		// Without a callback the code runs in an anonymous function and its value is dropped. With
		// one, for callbackMethod "refreshCallback" and js "JALBEVIA.tunnel.refresh()", the page
		// runs WCA.refreshCallback(JALBEVIA.tunnel.refresh()), or WCA.refreshCallback(null) if
		// that throws. With a callback, js must be a single expression.
		if (callbackMethod == null) {
			urlString = String.format("javascript:(function() { %s })()", js);
		}
		else {
			urlString = String.format("javascript:(function() { try { WCA.%s(%s) } catch(error) { WCA.%s(null) }; })()", callbackMethod, js, callbackMethod);
		}
		webView.loadUrl(urlString);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// An unknown ID returns null. Approving the privacy notice removes it, so it is rebuilt
		// next time, and opens the first-run dialog; denying or cancelling ends the activity
		// through denyPrivacy.
		AlertDialog dialog = null;
		
		if (id == DIALOG_FIRST_RUN) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.webcontentactivity_first_run_dialog_title));
			builder.setPositiveButton(getString(R.string.webcontentactivity_first_run_dialog_login_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProfile();
				}
			});
			builder.setNegativeButton(getString(R.string.webcontentactivity_first_run_dialog_look_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showInteresting();
				}
			});
			
			builder.setMessage(getString(R.string.webcontentactivity_first_run_dialog_message));
			dialog = builder.create();
		}
		else if (id == DIALOG_SHOW_PRIVACY_NOTICE) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_privacy_notice_title));
			builder.setPositiveButton(getString(R.string.dialog_privacy_approve_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_SHOW_PRIVACY_NOTICE);
					showDialog(DIALOG_FIRST_RUN);
				}
			});
			builder.setNegativeButton(getString(R.string.dialog_privacy_deny_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					denyPrivacy();
					
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					denyPrivacy();				
				}
			});
			builder.setMessage(getString(R.string.dialog_privacy_notice_body));
			dialog = builder.create();
		}
		return dialog;
	}
	
	private void denyPrivacy() {
		// reset the first run flag so the privacy notice is shown again next time
		PrefsPlz.setFirstRun(PrefsPlz.getSharedPrefs(this), true);
		finish();		
	}
}
