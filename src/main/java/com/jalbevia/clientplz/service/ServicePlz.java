/*
 * Runs as an Android background service that wraps a ClientPlz instance and exposes its account,
 * friend, pic upload and place search calls to bound clients through the IServicePlz binder.
 * Binder calls that take a result handler finish later: the handler builds a broadcast that is
 * limited to this app's package and carries its outcome in the EXTRA_* keys. Started intents run
 * periodic upkeep from a repeating alarm and pass on C2DM registration ids. Upload progress from
 * the stats hook moves the service into and out of the foreground and decides whether the alarm
 * stays set. Location tracking runs only while clients keep pinging it, and a handler timer turns
 * it off when the pings stop.
 */
package com.jalbevia.clientplz.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.c2dm.C2DMessaging;
import com.jalbevia.clientplz.ClientPlz;
import com.jalbevia.clientplz.ClientPlzResultHandler;
import com.jalbevia.clientplz.R;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.location.CanHazLocation;
import com.jalbevia.clientplz.location.LocationTracker;
import com.jalbevia.clientplz.synchromat.Synchromat;
import com.jalbevia.clientplz.synchromat.SynchromatStatsHook;
import com.jalbevia.clientplz.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The service owns the ClientPlz, the location tracker and both notifications, and it builds all
 * of them in onCreate before any start or bind is handled.
 */
public class ServicePlz extends Service {

	private static final String TAG = "ServicePlz";

	/**
	 * Broadcast actions, each sent only to this app's package; receivers read the outcome from the
	 * EXTRA_* keys declared below.
	 */
	public static final String INTENT_ACCOUNT_CREATE = "com.jalbevia.clientplz.service.ServicePlzAccountCreate";
	public static final String INTENT_AUTH_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzAuthComplete";
	public static final String INTENT_ASSISTED_AUTHENTICATION_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete";
	public static final String INTENT_LINK_SERVICE_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzAuthWithServiceComplete";
	public static final String INTENT_LINKED_ACCOUNTS_CHANGED = "com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged";
	/**
	 * Serves both as the repeating alarm's broadcast action and as the action of the pending
	 * notification's service intent; onStart treats it as a request to run upkeep once.
	 */
	public static final String INTENT_ALARM_UPKEEP = "com.jalbevia.clientplz.service.ServicePlzAlarmUpkeep";
	public static final String INTENT_AUTOLOGIN_GET = "com.jalbevia.clientplz.service.ServicePlzAutologinGet";
	public static final String INTENT_PLACES_CHANGED = "com.jalbevia.clientplz.service.ServicePlzPlacesChanged";
	public static final String INTENT_FOLLOW_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzFollowComplete";
	public static final String INTENT_UNFOLLOW_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzUnfollowComplete";
	public static final String INTENT_RECEIVED_FACEBOOK_APP_INFO = "com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo";
	public static final String INTENT_SERVICE_LOGO_UPDATED = "com.jalbevia.clientplz.service.ServicePlzServiceLogoUpdated";
	/**
	 * START and FINISH bracket each place search, and FINISH is sent whether or not the search
	 * succeeded.
	 */
	public static final String INTENT_NETWORK_ACTIVITY_START = "com.jalbevia.clientplz.service.ServicePlzNetworkActivityStart";
	public static final String INTENT_NETWORK_ACTIVITY_FINISH = "com.jalbevia.clientplz.service.ServicePlzNetworkActivityFinish";
	/**
	 * Started intent that carries a new registration id in EXTRA_C2DM_REGISTRATION_ID.
	 */
	public static final String INTENT_C2DM_REGISTER = "com.jalbevia.clientplz.service.ServicePlzC2DMRegister";
	
	/**
	 * Broadcast when a my-pics feed request completes.
	 */
	public static final String INTENT_GET_MYPICS_FEED_COMPLETE = "com.jalbevia.clientplz.service.ServicePlzGetMyPicsComplete";
	
	/**
	 * Sent on every location fix, with the provider name in EXTRA_LOCATION_PROVIDER.
	 */
	public static final String INTENT_GOT_LOCATION_FIX = "com.jalbevia.clientplz.service.ServicePlzGotLocationFix";
	public static final String INTENT_RECEIVED_FRIENDS_FROM_CONTACTS = "com.jalbevia.clientplz.service.ServicePlzReceivedFriendsFromContacts";
	
	
	
	public static final String EXTRA_SUCCESS = "com.jalbevia.clientplz.service.success";
	/**
	 * Holds the id returned by the binder call; only the friend search, autologin and my-pics
	 * results set it, so callers of those match replies by it.
	 */
	public static final String EXTRA_REQUEST_ID = "com.jalbevia.clientplz.service.requestID";
	public static final String EXTRA_SERVICE_TYPE = "com.jalbevia.clientplz.service.servicetype";
	public static final String EXTRA_RESULTDATA = "com.jalbevia.clientplz.service.resultData";
	public static final String EXTRA_RESULTMESSAGE = "com.jalbevia.clientplz.service.resultMessage";
	public static final String EXTRA_FOLLOW_FRIEND_ID = "com.jalbevia.clientplz.service.followfriendid";
	public static final String EXTRA_RECEIVED_FRIENDS = "com.jalbevia.clientplz.service.friends";
	public static final String EXTRA_RECEIVED_FACEBOOK_APP_INFO = "com.jalbevia.clientplz.service.fbappinfo";
	public static final String EXTRA_C2DM_REGISTRATION_ID = "com.jalbevia.clientplz.service.C2DMRegistrationID";
	public static final String EXTRA_LOCATION_PROVIDER = "com.jalbevia.clientplz.service.locationProvider";

	/**
	 * The upload status id is the foreground notification; the pending id is a separate
	 * notification that can be cancelled without touching the status one.
	 */
	private static final int NOTE_UPLOAD_STATUS = 1;
	private static final int NOTE_UPLOAD_PENDING = 2;
	/**
	 * Starts just above the two upload ids, so ids counted from it stay distinct from them.
	 */
	public static final int NOTE_C2DM_MESSAGE_BASE = 3;
	
	/**
	 * How far until we know we have a new place.
	 */
	private static final float PLACE_DISTANCE_THRESHOLD = 150;  // meters
	
	private ClientPlz clientPlz;
	private ServiceHandlerPlz handlerPlz;
	private NotificationManager noteMan;
	private LocationTracker locationTracker;
	/**
	 * Changed under the service's own lock by the tracking methods and by the binder ping, so a
	 * ping and a timeout check can't interleave.
	 */
	private boolean isTrackingLocation = false;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Wall-clock milliseconds of the last client ping; checkLocationTracker compares it against
	 * LOCATION_TRACKER_TIMEOUT.
	 */
	private long lastLocationTrackerPingTime;
	
	/** Current place object, and the tracker location at the time it was set. */
	private Location currentPlaceLocation;
	private PlaceData currentPlace;
	
	@Override
	public void onCreate() {
		super.onCreate();

		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.setReferenceCounted(true);
		
		// Set up location tracker
		LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Fixes are reported to locationListener; the tracker stays disabled until a client pings
		// it.
		locationTracker = new LocationTracker(locMan, locationListener);
		isTrackingLocation = false;
		
		// Init ClientPlz
		clientPlz = new ClientPlz(this, statsHook, synchromatEventListener);
		
		// Created on the thread that runs onCreate, so the tracker timeout checks run on that
		// thread's looper.
		handlerPlz = new ServiceHandlerPlz();
		
		// Place
		currentPlace = null;
		currentPlaceLocation = null;

		// Init the notification manager
		noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Setup our alarm
		setAlarms();
		
		// Runs after clientPlz is built because a registration id found here is handed straight to
		// it.
		setupC2DM();
	}

	@Override
	public void onStart(Intent intent, int startID) {
		super.onStart(intent, startID);
		
		// A null intent carries no action, so that start is ended at once.
		if (intent != null) {
			// Only handled actions keep the start alive for the delayed stop below; unhandled ones
			// stop immediately.
			boolean doingWork = true;
			
			String action = intent.getAction();
			if (INTENT_ALARM_UPKEEP.equals(action)) {
				Log.d(TAG, "onStart alarm");
				
				// Stop only our "pending" notifications, but leave the other ones going if we are uploading pics.
				noteMan.cancel(NOTE_UPLOAD_PENDING);
				
				// Upkeep runs before the notification refresh, which reads the pics-needing-work
				// count that upkeep may lower.
				clientPlz.runUpkeepOnce();
				
				updatePendingNotification();
				
				// If nothing to do, let's remove the alarm hook
				if (clientPlz.getPicsNeedingWorkCount() == 0) {
					// With no pics left, the alarm is dropped; the stats hook sets it again when
					// uploads end with work remaining.
					Log.d(TAG, "No upkeep work. Removing alarms");
					removeAlarms();
				}
			} else if (INTENT_C2DM_REGISTER.equals(action)) {
				String regID = intent.getStringExtra(ServicePlz.EXTRA_C2DM_REGISTRATION_ID);
				clientPlz.setC2DMRegistrationID(regID);
				Log.d(TAG, "onStart C2DM registration: " + regID);
			} else {
				// Not handled.
				doingWork = false;
				// Unknown actions include the null action sent when the upload status notification
				// is tapped.
				stopSelf(startID);
			}
			
			// Stop this start request after 5 seconds.
			if (doingWork) {
				// The start id rides in msg.what; stopSelf(startId) stops the service only if no
				// newer start has arrived, and bound clients keep it running anyway.
				stopSelfHandler.sendEmptyMessageDelayed(startID, 5000);
			}
		} else {
			stopSelf(startID);
		}
	}
	
	@Override
	public void onDestroy() {
		stopLocationTracking();
		clientPlz.cleanup();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	/**
	 * Each method forwards to ClientPlz; those with handlers return at once and report through
	 * broadcasts when ClientPlz calls back.
	 */
	private final IServicePlz.Stub serviceBinder = new IServicePlz.Stub() {

		@Override
		public void createAccount(String name, String email, String password, String username)
				throws RemoteException {
			// The arguments go to ClientPlz in a different order from how the binder receives
			// them: username first and name fourth.
			clientPlz.createAccount(username, email, password, name, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_ACCOUNT_CREATE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					sendAppBroadcast(intent);
				}
			});
		}
		
		@Override
		public void createAccountWithAssistedSignupToken(String name,
				String email, String password, String username, String token) {
			clientPlz.createAccountWithAssistedSignupToken(username, email, password, name, token, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_ACCOUNT_CREATE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					sendAppBroadcast(intent);
				}
			});
		
		}
		@Override
		public long followUser(final long friendId) throws RemoteException {
			// The friend id in the broadcast comes from the captured parameter, not the result
			// data; a failed follow sends no broadcast at all.
			return clientPlz.followUser(friendId, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					if( result == ResultCode.OK ) {
						Intent intent = new Intent(INTENT_FOLLOW_COMPLETE);
						intent.putExtra(EXTRA_FOLLOW_FRIEND_ID, friendId);
						sendAppBroadcast(intent);
					}
				}
			});
		}
		@Override
		public long unfollowUser(final long friendId) throws RemoteException {
			// Like followUser, only success broadcasts, and it reuses EXTRA_FOLLOW_FRIEND_ID.
			return clientPlz.unfollowUser(friendId, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					if( result == ResultCode.OK ) {
						Intent intent = new Intent(INTENT_UNFOLLOW_COMPLETE);
						intent.putExtra(EXTRA_FOLLOW_FRIEND_ID, friendId);
						sendAppBroadcast(intent);
					}
				}
			});
		}
		@Override
		public long searchFriends() throws RemoteException {
			return clientPlz.searchFriends(new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_RECEIVED_FRIENDS_FROM_CONTACTS);
					intent.putExtra(EXTRA_REQUEST_ID, requestID);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					if( result == ResultCode.OK ) {
						// The friends array is attached only on success, so on failure receivers
						// get just the success flag and the request id.
						intent.putExtra(EXTRA_RECEIVED_FRIENDS, (Parcelable[])resultData);
					}
					sendAppBroadcast(intent);
				}
			});
		}

		@Override
		public void synchAccountInfo() throws RemoteException {
			clientPlz.synchAccountInfo();
		}
		
		@Override
		public long getFacebookAppInfo() throws RemoteException {
			return clientPlz.getFacebookAppInfo(new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result,
						String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_RECEIVED_FACEBOOK_APP_INFO);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					// The result data is cast to Parcelable whatever the outcome, so ClientPlz
					// must pass null or a Parcelable here.
					intent.putExtra(EXTRA_RECEIVED_FACEBOOK_APP_INFO, (Parcelable)resultData);
					sendAppBroadcast(intent);
				}
			});
		}
		
		@Override
		public void authenticateUser(String username, String password)
				throws RemoteException {
			clientPlz.authenticateUser(username, password, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_AUTH_COMPLETE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					sendAppBroadcast(intent);
				}
			});
		}

		@Override
		public void assistAuthentication(String type, String username, String password)
				throws RemoteException {
			clientPlz.assistAuthentication(type, username, password, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result,
						String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_ASSISTED_AUTHENTICATION_COMPLETE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					// Result data that is null or not Parcelable is left out rather than cast.
					if (resultData instanceof Parcelable) {
						intent.putExtra(EXTRA_RESULTDATA, (Parcelable)resultData);
					}
					sendAppBroadcast(intent);
				}
			});
		}
		
		@Override
		public void assistAuthenticationWithToken(final String type, String token) throws RemoteException {
			clientPlz.assistAuthenticationWithToken(type, token, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result,
						String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_ASSISTED_AUTHENTICATION_COMPLETE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					intent.putExtra(EXTRA_RESULTDATA, (Parcelable)resultData);
					sendAppBroadcast(intent);
				}
			});
		}
		
		@Override
		public void linkAccountForService(String serviceName, String username,
				String password) throws RemoteException {
			clientPlz.linkAccountForService(serviceName, username, password, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					try {
						if (result == ResultCode.OK) {
							// On success, account info is synced through the binder's own
							// synchAccountInfo before the broadcast; if that throws
							// RemoteException, the catch logs it and no broadcast is sent.
							synchAccountInfo();
						}
						Intent intent = new Intent(INTENT_LINK_SERVICE_COMPLETE);
						intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
						intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
						sendAppBroadcast(intent);
					} catch (RemoteException e) {
						Log.e(TAG, "linkAccountForService; synchAccountInfo", e);
					}
				}
			});
		}
		
		@Override
		public void linkAccountForServiceWithToken(String serviceName, String accessToken) throws RemoteException {
			// The token variant calls the two-argument overload of linkAccountForService and
			// handles the result the same way.
			clientPlz.linkAccountForService(serviceName, accessToken, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					try {
						if (result == ResultCode.OK) {
							synchAccountInfo();
						}
						
						Intent intent = new Intent(INTENT_LINK_SERVICE_COMPLETE);
						intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
						intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
						sendAppBroadcast(intent);
					} catch (RemoteException e) {
						Log.e(TAG, "linkAccountForServiceWithToken; synchAccountInfo", e);
					}
				}
			
			});
		}
		
		@Override
		public boolean isAuthenticated() throws RemoteException {
			return clientPlz.isAuthenticated();
		}
		
		@Override
		public long addPic(String path) throws RemoteException {
			return clientPlz.addPic(path);
		}

		@Override
		public void acceptPic(long dbID, PicInfoData picInfo) throws RemoteException {
			clientPlz.acceptPic(dbID, picInfo);
		}
		
		@Override
		public void cancelPic(long dbID) throws RemoteException {
			clientPlz.cancelPic(dbID);
		}

		@Override
		public long getAutologinURI(String uri) throws RemoteException {
			// The returned request id is echoed in EXTRA_REQUEST_ID so callers can match the
			// broadcast; the result data is expected to be a String.
			return clientPlz.getAutologinURI(uri, new ClientPlzResultHandler() {

				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					Intent resultIntent = new Intent(INTENT_AUTOLOGIN_GET);
					resultIntent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					resultIntent.putExtra(EXTRA_REQUEST_ID, requestID);
					resultIntent.putExtra(EXTRA_RESULTDATA, (String)resultData);
					resultIntent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					
					sendAppBroadcast(resultIntent);
				}
				
			});
		}

		public String getURIForPathQueryFragment(String pathQueryFragment) throws RemoteException {
			return clientPlz.getURIForPathQueryFragment(pathQueryFragment);
		}
		
		public String getWebAuthSlug() throws RemoteException {
			return clientPlz.getWebAuthSlug();
		}

		@Override
		public long getLocationSearchCount() throws RemoteException {
			return clientPlz.getLocationSearchCount();
		}

		@Override
		public Location getLocation() throws RemoteException {
			// May be null before the tracker has any fix.
			return locationTracker.getLastLocation();
		}

		@Override
		public void pingLocationTracker() throws RemoteException {
			// Check to see if tracking is enabled. If not, enable it. Same lock as the tracker check.
			synchronized (ServicePlz.this) {
				// The ping time is recorded before tracking starts, so the first timeout check
				// sees a fresh ping.
				lastLocationTrackerPingTime = System.currentTimeMillis();
				if (!isTrackingLocation) {
					startLocationTracking();
				}
			}
		}

		@Override
		public void searchPlaces(Location location, String query, boolean replace) throws RemoteException {
			// The replace flag is passed through unchanged, unlike the fix-driven search, which
			// always replaces.
			clientPlz.searchLocations(location, query, replace, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					if( result == ResultCode.OK ) {
						Intent intent = new Intent(INTENT_PLACES_CHANGED);
						sendAppBroadcast(intent);
					}
					sendAppBroadcast(new Intent(INTENT_NETWORK_ACTIVITY_FINISH));
				}
				
			});
			// START is sent after the search is issued; the handler sends the matching FINISH for
			// any result.
			sendAppBroadcast(new Intent(INTENT_NETWORK_ACTIVITY_START));
		}
		
		@Override
		public void setPlace(PlaceData place) throws RemoteException {
			currentPlace = place;
			// The tracker's location at this moment is stored so getPlace can tell later whether
			// the user has moved.
			currentPlaceLocation = locationTracker.getLastLocation();
		}
		
		@Override
		public PlaceData getPlace() throws RemoteException {
			// Example: with a place set at point A, a current fix 120 m from A returns the place
			// and one 200 m away returns null; if there was no fix when the place was set, this
			// returns null until setPlace is called again.
			if (currentPlaceLocation != null) {
				Location location = locationTracker.getLastLocation();
				if (location != null) {
					if (currentPlaceLocation.distanceTo(location) < PLACE_DISTANCE_THRESHOLD) {
						return currentPlace;
					}
				}
			}
			return null;
		}
		
		@Override
		public boolean arePlaceResultsFresh() throws RemoteException {
			Location location = locationTracker.getLastLocation();
			Location lastLocation = clientPlz.getLastSearchLocation();
			if (location != null) {
				if (lastLocation != null) {
					// Fresh means the current fix lies within 150 m of where ClientPlz last
					// searched; a missing fix or no earlier search counts as stale.
					if (location.distanceTo(lastLocation) < PLACE_DISTANCE_THRESHOLD) {
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		public void onAppOpened() throws RemoteException {
			clientPlz.onAppOpened();
		}
		
		@Override
		public void logEvent(String event, Map extraInfo) throws RemoteException {
			clientPlz.logEvent(event, extraInfo);
		}
		
		@Override
		public void logFunnel(String funnel, int step, String stepName, Map extraInfo) throws RemoteException {
			clientPlz.logFunnel(funnel, step, stepName, extraInfo);
		}
		
		@Override
		public void pingUpkeep() throws RemoteException {
			clientPlz.pingUpkeep();
		}
		
		@Override
		public void logout() throws RemoteException {
			clientPlz.logout();
		}

		@Override
		public boolean hasPendingUploads() throws RemoteException {
			return clientPlz.hasPendingUploads();
		}
		
		@Override
		public long getMyPicsFeed(long lastPicId, String sizes) throws RemoteException {
			return clientPlz.getMyPicsFeed(lastPicId, sizes, new ClientPlzResultHandler() {

				@Override
				public void handleResult(long requestID, ResultCode result,
						String resultMessage, Object resultData) {
					Intent intent = new Intent(INTENT_GET_MYPICS_FEED_COMPLETE);
					intent.putExtra(EXTRA_SUCCESS, result == ResultCode.OK);
					intent.putExtra(EXTRA_RESULTMESSAGE, resultMessage);
					intent.putExtra(EXTRA_REQUEST_ID, requestID);
					// The feed data is attached only when present, so failed requests carry just
					// the flag, message and request id.
					if (resultData != null) {
						intent.putExtra(EXTRA_RESULTDATA, (Parcelable)resultData);
					}
					sendAppBroadcast(intent);
				}
			});
		}

		public String getUserId() throws RemoteException {
			return clientPlz.getUserId();
		}
	};

	/**
	 * Each fix is both announced and used to start a fresh place search.
	 */
	private final CanHazLocation locationListener = new CanHazLocation() {

		@Override
		public void onLocationChanged(Location location, boolean isGoodEnough) {
			Log.d(TAG, "Got notified of new location");
			
			Intent intent = new Intent(INTENT_GOT_LOCATION_FIX);
			intent.putExtra(EXTRA_LOCATION_PROVIDER, location.getProvider());
			sendAppBroadcast(intent);
			
			// Search for places with the new location
			clientPlz.searchLocations(location, null, true, new ClientPlzResultHandler() {
				@Override
				public void handleResult(long requestID, ResultCode result, String resultMessage, Object resultData) {
					if( result == ResultCode.OK ) {
						Intent intent = new Intent(INTENT_PLACES_CHANGED);
						sendAppBroadcast(intent);
					}
					sendAppBroadcast(new Intent(INTENT_NETWORK_ACTIVITY_FINISH));
				}
			});
			sendAppBroadcast(new Intent(INTENT_NETWORK_ACTIVITY_START));

		}

	};

	/**
	 * Ends a single start request; msg.what is the start id queued by onStart.
	 */
	private final Handler stopSelfHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopSelf(msg.what);
		}
	};
	
	private static final int MSG_CHECK_LOCATION_TRACKER = 1;
	/**
	 * Milliseconds without a ping before tracking stops; also the delay between timeout checks.
	 */
	private static final int LOCATION_TRACKER_TIMEOUT = 9500;
	
	/**
	 * Dispatches the delayed tracker check; other message codes are ignored.
	 */
	protected class ServiceHandlerPlz extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_LOCATION_TRACKER:
				checkLocationTracker();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns upload progress into the foreground status notification and, when uploads stop, back
	 * into the pending notification and the alarm state.
	 */
	private final SynchromatStatsHook statsHook = new SynchromatStatsHook() {

		private void foreground(Notification note) {
			try {
				// The pending notification is cleared first because the status notification
				// replaces it while uploads run.
				noteMan.cancel(NOTE_UPLOAD_PENDING);
				startForeground(NOTE_UPLOAD_STATUS, note);
			} catch (Exception e) {
				Log.e(TAG, "foreground", e);
			}
		}

		private void endForeground() {
			try {
				// Passing true also removes the status notification.
				stopForeground(true);
				
				// Refresh the pending notification now that the upload status one is gone.
				updatePendingNotification();
				
				// Keep the upkeep alarm only while pics still need work.
				if (clientPlz.getPicsNeedingWorkCount() > 0) {
					Log.d(TAG, "Stopping foreground, but pics still need work. Setting alarms.");

					setAlarms();
				} else {
					Log.d(TAG, "Stopping foreground. No work to do. Removing alarms.");
					removeAlarms();
				}
			} catch (Exception e) {
				Log.e(TAG, "stopForeground", e);
			}
		}

		@Override
		public void uploadStatsChanged(long total, long done, float percent) {
			// percent is [0.0, 1.0]

			if (total > 0) {

				String pattern = getResources().getString(R.string.sending_pic_x_of_y_status);

				Map<String,Object> replacements = new HashMap<String,Object>();
				// Shows the pic being sent, one past those done, capped at the total. For example,
				// done=2 and total=5 shows "3 of 5", and done=5 and total=5 shows "5 of 5", not "6
				// of 5".
				replacements.put("pic_x", (int)Math.min(1 + done, total));
				replacements.put("pic_y", (int)total);
				String statusText = StringUtil.format(pattern, replacements);

				Notification notification = new Notification(R.drawable.icn_status, statusText, System.currentTimeMillis());

				Intent notificationIntent = new Intent(ServicePlz.this, ServicePlz.class);
				// Tapping the status notification starts this service with no action, which
				// onStart treats as unhandled.
				PendingIntent pi = PendingIntent.getService(ServicePlz.this, 0, notificationIntent, 0);

				// So here, percent is [0.0, 1.0], and we want an int in range [0, 100]
				// so round as integer
				int progress = (int)Math.round(percent * 100.0);

				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.upload_progress_notification);
				contentView.setTextViewText(R.id.UploadProgressMainTextView, statusText);
				contentView.setProgressBar(R.id.UploadProgressProgressBar, 100, progress, false);

				notification.contentView = contentView;
				notification.contentIntent = pi;

				foreground(notification);
			} else {
				endForeground();
			}
		}
	};

	/**
	 * Only linked-account changes are passed on, as INTENT_LINKED_ACCOUNTS_CHANGED.
	 */
	private final Synchromat.SynchromatEventListener synchromatEventListener = new Synchromat.SynchromatEventListener() {

		@Override
		public void onLinkedAccountsChanged() {
			Intent intent = new Intent(INTENT_LINKED_ACCOUNTS_CHANGED);
			sendAppBroadcast(intent);
		}

	};

	private void setupC2DM() {

		String id = C2DMessaging.getRegistrationId(getApplicationContext());
		Log.d(TAG, " *** C2DM REGISTRATION ID: "+id);
		// An empty id means there is no registration yet, so registration is requested and the id
		// is read again.
		if(id.equals("")) {
			// Not registered yet
			C2DMessaging.register(getApplicationContext(), "c2dm-sender@mail.example");
			id = C2DMessaging.getRegistrationId(getApplicationContext());
			Log.d(TAG, " *** C2DM REGISTRATION ID (NOW IS): "+id);
		}

		// Only a non-empty id reaches ClientPlz here; ids can also arrive later through the
		// INTENT_C2DM_REGISTER start.
		if( id != null && id.length() > 0 ) {
			clientPlz.setC2DMRegistrationID(id);
		}

	}

	private PendingIntent getUpkeepPendingIntent() {
		Intent i = new Intent(INTENT_ALARM_UPKEEP);
		// The same action and request code 0 are used every time, so removeAlarms cancels exactly
		// the alarm that setAlarms set.
		return PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
	}

	private void setAlarms() {
		Log.d(TAG, "setAlarms");
		AlarmManager alarmMan = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Fires at once, then roughly every fifteen minutes of elapsed time, waking the device if
		// needed.
		alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, getUpkeepPendingIntent());
	}

	private void removeAlarms() {
		Log.d(TAG, "removeAlarms");
		AlarmManager alarmMan = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMan.cancel(getUpkeepPendingIntent());
	}

	private void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void updatePendingNotification() {
		long unsent = clientPlz.getPicsNeedingWorkCount();
		// Example: an unsent count of 1 reads "1 unsent pic", and 3 reads "3 unsent pics"; a count
		// of zero removes the notification.
		if (unsent > 0) {
			String statusText = String.format("jalbevia has %d unsent %s", unsent, (unsent == 1) ? "pic" : "pics");

			Notification notification = new Notification(R.drawable.icn_status, statusText, System.currentTimeMillis());

			// Issue upkeep intent to this class.
			Intent notificationIntent = new Intent(ServicePlz.this, ServicePlz.class);
			// Tapping this notification starts the service with the upkeep action, so onStart runs
			// upkeep at once instead of waiting for the alarm.
			notificationIntent.setAction(INTENT_ALARM_UPKEEP);
			PendingIntent pi = PendingIntent.getService(ServicePlz.this, 0, notificationIntent, 0);

			String contentText = "Select to send now.";
			notification.setLatestEventInfo(this, statusText, contentText, pi);

			noteMan.notify(NOTE_UPLOAD_PENDING, notification);
		} else {
			// Remove. 
			noteMan.cancel(NOTE_UPLOAD_PENDING);
		}
	}

	/**
	 * Holds the same lock as the ping; a call while already tracking does nothing, so only one
	 * timeout check is queued per tracking session.
	 */
	private synchronized void startLocationTracking() {
		if (!isTrackingLocation) {
			isTrackingLocation = true;
			locationTracker.enable();
			
			// Make sure that we don't run on for too long
			handlerPlz.sendEmptyMessageDelayed(MSG_CHECK_LOCATION_TRACKER, LOCATION_TRACKER_TIMEOUT);
		}
	}

	private synchronized void stopLocationTracking() {
		locationTracker.disable();
		isTrackingLocation = false;
		// Clearing queued checks stops a later check from acting on a tracker that is already off;
		// the next start queues a new one.
		handlerPlz.removeMessages(MSG_CHECK_LOCATION_TRACKER);
	}

	private synchronized void checkLocationTracker() {
		// Example: a ping at time 0 and a check at 9,600 ms gives a delta of 9,600, above 9,500,
		// so tracking stops; a ping at 5,000 instead gives a delta of 4,600, and the check is
		// queued again.
		long delta = System.currentTimeMillis() - lastLocationTrackerPingTime;
		Log.d(TAG, "checkLocationTracker delta: "+delta);
		if (delta > LOCATION_TRACKER_TIMEOUT) {
			Log.d(TAG, "checkLocationTracker location tracker usage timed out");
			stopLocationTracking();
		} else {
			handlerPlz.sendEmptyMessageDelayed(MSG_CHECK_LOCATION_TRACKER, LOCATION_TRACKER_TIMEOUT);
		}
	}
	
}
