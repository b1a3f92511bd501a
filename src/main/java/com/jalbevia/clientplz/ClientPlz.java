/*
 * Provides one entry point through which the app's screens reach the remote API, the local
 * database, background sync and analytics logging. Most public request methods return a request ID
 * at once and later report through ClientPlzResultHandler.sendClientResult from an
 * ApiEngineProgressHandler callback. The shared state is the credentials in authPlz, which every
 * authenticated call passes on and which setAuthPlz mirrors into synchromat, plus an event buffer
 * guarded by eventLock. Construction restores saved credentials from prefs, a successful sign-in
 * stores the token and starts upkeep and account sync, and logout clears prefs, wipes tables,
 * restarts the engine and drops the credentials.
 */
package com.jalbevia.clientplz;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalbevia.api.ApiEngine;
import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.clientplz.ClientPlzResultHandler.ResultCode;
import com.jalbevia.clientplz.api.JalbeviaApiModule;
import com.jalbevia.clientplz.data.AssistedSignupData;
import com.jalbevia.clientplz.data.FacebookAppInfoData;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.data.UserSearchResultData;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.feed.PicFeedResult;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.synchromat.Synchromat;
import com.jalbevia.clientplz.synchromat.SynchromatStatsHook;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the media scanner client interface only so it can hand itself to
 * MediaScannerConnection; both callbacks are empty, and addPic checks the connection state itself.
 */
public class ClientPlz implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Eleven placeholders, filled by getUserAgent: app label, version code and version name, then
     * four OS build values, then brand, device, product and model. For example, label "App", code
     * 12 and name "1.2" give "App/12,1.2 android/…,…,…,… device=…,…,…,…".
     */
    private static final String USER_AGENT_FORMAT = "%s/%d,%s android/%s,%s,%s,%s device=%s,%s,%s,%s";
    private static final String TAG = "ClientPlz";
    /**
     * 1000*60*5 = 300000 ms, five minutes of elapsedRealtime, compared against lastUpkeepTime in
     * pingUpkeep.
     */
    private static final long UPKEEP_PING_THRESHOLD = 1000*60*5;
    
    private ApiEngine apiEngine;
    private JalbeviaApiModule apiPlz;
    private DatabasePlz dbPlz;
    /**
     * Null means signed out, which is what isAuthenticated tests; change it only through
     * setAuthPlz so synchromat holds the same credentials.
     */
    private AuthCredentials authPlz;
    private MediaScannerConnection mediaScanner;
    private Synchromat synchromat;
    private ConnectivityManager connMan;
    private SharedPreferences prefs;
    /**
     * Starts at 0, so the first pingUpkeep runs upkeep as soon as the device has been up for more
     * than five minutes.
     */
    private long lastUpkeepTime;
    private Location lastSearchLocation;
    /**
     * Counts searchLocations calls whose response has not arrived yet: it goes up when a request
     * is issued and down in its handler, whatever the outcome.
     */
    private long locationSearchCount;
    /**
     * Analytics events waiting to be sent; every read or write happens while eventLock is held,
     * and flushLogs may swap in a new list.
     */
    private ArrayList<JSONObject> pendingEvents;
    private TelephonyManager telephonyManager;
    private ContentResolver contentResolver;
    /**
     * Time in elapsedRealtime of the last flush that actually sent events; flushLogs uses it for
     * its 10 second throttle.
     */
    private long lastEventFlushTime;
    private ReentrantLock eventLock;
    /**
     * Loaded from prefs in the constructor and generated once if absent; logout writes it back
     * after clearing prefs, so it survives sign-out.
     */
    private String deviceId;

    /**
     * Returns null if the package manager lookup throws; the result goes unchecked into the apiPlz
     * module built in the constructor.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo=null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo= pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo", e);
        }
        return packageInfo;
    }
    
    /**
     * The inner try keeps the defaults "(unknown clientplz)", 0 and "(unknown)" for any value it
     * cannot read. The outer try leaves ua null if formatting fails, and the last step turns that
     * null into "clientplz/unknown", so the caller always gets a string.
     */
    private String getUserAgent(Context context) {

        String ua = null;
        try {
            int versionCode = 0;
            String versionName="(unknown)";
            String userAgentHeader = "(unknown clientplz)";
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = context.getApplicationInfo();
                if (appInfo != null) {
                    CharSequence cs = pm.getApplicationLabel(appInfo);
                    if (cs != null)
                        userAgentHeader = cs.toString();
                    // The version comes from the package named in the application info, which is
                    // the app's own package.
                    PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                        versionName = packageInfo.versionName;
                    }
                }
            } catch (Exception e) {
                Log.e("JalbeVia", TAG, e);
            }
            // String.format with %s prints a null versionName as "null". Build.VERSION.SDK is the
            // string form of the API level.
            ua = String.format(USER_AGENT_FORMAT,userAgentHeader,
                    versionCode, versionName,
                    Build.VERSION.RELEASE, Build.DISPLAY, Build.VERSION.INCREMENTAL, Build.VERSION.SDK,
                    Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.MODEL);
        } catch (Exception e) {
            Log.e("JalbeVia", TAG, e);
        }
        
        try {
            ua = (ua == null) ? "clientplz/unknown" : ua;
        } catch (Exception e) {
            Log.e("JalbeVia", TAG, e);
        }
        return ua;
    }

    /**
     * The order matters. The user agent and package info must exist before the engine and module
     * that take them. Synchromat needs the database, module, connectivity manager and prefs, so it
     * comes after them. telephonyManager and contentResolver must be set before genDeviceUUID
     * reads them. restoreState runs last because setAuthPlz calls into synchromat.
     */
    public ClientPlz(Context context, SynchromatStatsHook statsHook, Synchromat.SynchromatEventListener eventListener) {

        String userAgent = getUserAgent(context);
        PackageInfo packageInfo = getPackageInfo(context);

        telephonyManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        contentResolver = context.getContentResolver();
        apiEngine = new ApiEngine(5, 3, 6, userAgent, 30);
        apiPlz = new JalbeviaApiModule(apiEngine, packageInfo);
        dbPlz = DatabasePlz.getInstance(context);
        authPlz = null;
        mediaScanner = new MediaScannerConnection(context, this);
        // connect() is asynchronous, so a scan can only be requested once isConnected() reports
        // true, which is what addPic checks.
        mediaScanner.connect();
        connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = PrefsPlz.getSharedPrefs(context);
        synchromat = new Synchromat(context, dbPlz, apiPlz, connMan,
                prefs, statsHook, eventListener);
        lastUpkeepTime = 0;
        locationSearchCount = 0;
        pendingEvents = new ArrayList<JSONObject>();
        lastEventFlushTime= 0;
        eventLock = new ReentrantLock();
        deviceId = PrefsPlz.getDeviceUUID(prefs);
        // If prefs hold the "unknown" marker instead of a stored id, one is derived from device
        // identifiers and saved, so later instances reuse the same id.
        if (deviceId.equals("unknown")) {
            deviceId = genDeviceUUID();
            PrefsPlz.setDeviceUUID(prefs, deviceId);
        }
        
        restoreState();
    }

    /**
     * Delegates entirely to synchromat, which keeps the signed-in user's id.
     */
    public String getUserId() { return synchromat.getUserId(); }

    /**
     * Only disconnects the media scanner; after this call addPic no longer triggers scans.
     */
    public void cleanup() {
        mediaScanner.disconnect();
    }
    
    /**
     * Records the time before delegating, so a pingUpkeep within the next five minutes skips
     * upkeep. Returns synchromat's value unchanged.
     */
    public int runUpkeepOnce() {
        lastUpkeepTime = SystemClock.elapsedRealtime();
        return synchromat.runUpkeepOnce();
    }
    
    /**
     * Runs upkeep only when more than five minutes have passed. With the last run at 100000 and
     * now at 350000, the gap is 250000, so upkeep is skipped. flushLogs is called either way and
     * applies its own 10 second throttle.
     */
    public void pingUpkeep() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpkeepTime > UPKEEP_PING_THRESHOLD) {
            lastUpkeepTime = now;
            runUpkeepOnce();
        }
        flushLogs();
    }
    
    /**
     * True while the database reports at least one picture not yet finished.
     */
    public boolean hasPendingUploads() { return dbPlz.getPicsUnfinishedCount() > 0; }
   
    /**
     * Rebuilds credentials from prefs. A token alone is used as is. Token plus secret are joined
     * as "1|oauth_secret=S&oauth_token=T". With no token, or if an exception is logged, the client
     * stays signed out.
     */
    private void restoreState() {
        try {
            String authToken = prefs.getString("authToken", null);
     
            String authSecret = prefs.getString("authSecret",null);
            if (authToken != null) {
                AuthCredentials credentials = null;
                if (authSecret == null)
                    credentials = new AuthCredentials(authToken);
                else {
                    String tokenStr = String.format("1|oauth_secret=%s&oauth_token=%s",authSecret,authToken);
                    credentials = new AuthCredentials(tokenStr);
                }
                setAuthPlz(credentials);
            }
        } catch (Exception e) {
            Log.e("JalbeVia", TAG, e);
        }
    }

    /**
     * Keeps this class and synchromat pointing at the same credentials; passing null signs both
     * out.
     */
    private void setAuthPlz(AuthCredentials auth) {
        this.authPlz = auth;
        synchromat.setAuthPlz(auth);
    }

    /**
     * Collapses the module's success test to two codes; the detail text comes separately from
     * getErrorText.
     */
    private ResultCode resultCodeForResult(ApiEngineResult apiResult) {
        return apiPlz.resultIsOk(apiResult) ?
                    ResultCode.OK : ResultCode.FAILED;
    }

    public boolean isAuthenticated() {
        return authPlz != null;
    }

    /**
     * Returns the module's request ID. The handler reports that same ID from the result, with the
     * server's result object. Creating an account does not sign the client in.
     */
    public long createAccount(String username, String email, String password, String fullName, final ClientPlzResultHandler resultHandler) {
        long requestID = apiPlz.createAccount(username, email, password, fullName, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                ResultCode resultCode = resultCodeForResult(apiResult);
                String resultMessage = apiPlz.getErrorText(apiResult);
                resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, apiResult.resultObject);
            }
        });
        return requestID;
    }

    /**
     * Same as createAccount, with the assisted signup token passed through to the module.
     */
    public long createAccountWithAssistedSignupToken(String username, String email, String password, String fullName, String assistedSignupToken, final ClientPlzResultHandler resultHandler) {
        long requestID = apiPlz.createAccountWithAssistedSignupToken(username, email, password, fullName, assistedSignupToken,  new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                ResultCode resultCode = resultCodeForResult(apiResult);
                String resultMessage = apiPlz.getErrorText(apiResult);
                resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, apiResult.resultObject);
            }
        });
        return requestID;
    }


    /**
     * The result object is the followed userID the caller passed in, not the server response, so
     * callers can tell which user a result belongs to.
     */
    public long followUser(final long userID, final ClientPlzResultHandler resultHandler) {
        long requestID = apiPlz.followUser(userID, authPlz, new ApiEngineProgressHandler() {
            public void handleResult(ApiEngineResult apiResult) {
                ResultCode resultCode = resultCodeForResult(apiResult);
                String resultMessage = apiPlz.getErrorText(apiResult);
                resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, userID);
            }
        });
        return requestID;
    }

    /**
     * Like followUser, it reports the userID it was given as the result object.
     */
    public long unfollowUser(final long userID, final ClientPlzResultHandler resultHandler) {
        long requestID = apiPlz.unfollowUser(userID, authPlz, new ApiEngineProgressHandler() {
            public void handleResult(ApiEngineResult apiResult) {
                ResultCode resultCode = resultCodeForResult(apiResult);
                String errorText = apiPlz.getErrorText(apiResult);
                resultHandler.sendClientResult(apiResult.requestID, resultCode, errorText, userID);
            }
        });
        return requestID;
    }

    /**
     * Runs synchronously and blocks in waitForEmpty. The push id is read before prefs are cleared
     * so it can be put back and used to unregister. Credentials are dropped only at the end, so
     * the unregister request still carries them.
     */
    public void logout() {
        Log.d(TAG, "logout: ABORT");
        // Shutting the engine down first stops queued requests from running against data that is
        // about to be wiped.
        apiEngine.shutDown();
        String deviceIdentifier = PrefsPlz.getC2DMIdentifier(prefs);
        Log.d(TAG, "logout: clear prefs.");
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
        // First-run is set back to false after the clear, so a logged-out user is not treated as a
        // first run; the push and device ids are put back so the next sign-in registers for push.
        PrefsPlz.setFirstRun(prefs, false);
        PrefsPlz.setC2DMIdentifier(prefs, deviceIdentifier);
        PrefsPlz.setDeviceUUID(prefs, deviceId);
        Log.d(TAG, "logout: location = null");
        lastSearchLocation = null;
        Log.d(TAG, "logout: wipe tables");
        // Removes all locally stored tables so the next account starts from an empty database.
        dbPlz.wipeTables();
        // Waits for the engine to drain, then restarts it so the push request below and any later
        // calls can run.
        apiEngine.waitForEmpty();
        apiEngine.restart();
        // Skipped when no push id was ever stored or it is empty.
        if (deviceIdentifier != null && deviceIdentifier.length() > 0) {
             Log.d(TAG, "logout: unregistering c2dm");
            // The handler only logs success or failure; logout continues whether or not this
            // request succeeds.
            apiPlz.registerForPush(deviceIdentifier,"rangefinder", "android",true, deviceId, authPlz,
                    new ApiEngineProgressHandler() {
                        @Override
                        public void handleResult(ApiEngineResult result) {
                            try {
                                if (apiPlz.resultIsOk(result)) {
                                    Log.d(TAG, "unregistering for push during logout: success.");
                                } else {
                                    Log.d(TAG, "unregistering for push during logout failed: " + result.resultObject);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG,"registerPushHandler", ex);
                            }
                        }
                    } );
        }

        Log.d(TAG, "logout: auth = null");
        // From here isAuthenticated is false and synchromat holds no credentials.
        setAuthPlz(null);
        // The wiped sharing services are fetched again, as on a start without an account.
        synchromat.synchSharingServices();
    }

    /**
     * Allocates its own request ID first because the module call comes later, on a new thread that
     * reads contacts through ContentResolver. The payload is {"ppl": {contactID: contact JSON}},
     * containing only contacts that have at least one email. The map from contact ID to data lets
     * the response be joined back to local contacts.
     */
    public long searchFriends(final ClientPlzResultHandler resultHandler) {
        final long requestID = apiEngine.nextRequestID();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {

                    HashMap<String, UserSearchResultData> androidContactID2UserSearchResultData= new HashMap<String, UserSearchResultData>();
                    JSONObject ppl  = new JSONObject();
                    JSONObject pplValue = new JSONObject();
                    cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    // With no contacts at all, it reports OK with an empty array at once and sends
                    // no request.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            // One email query per contact, filtered by that contact's ID; its
                            // cursor is closed right after reading.
                            Cursor emailCur = contentResolver.query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[]{contactID}, null);
                            ArrayList<String> emails = new ArrayList<String>();
                            while (emailCur.moveToNext()) {
                                String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                emails.add(email);
                            }
                            emailCur.close();

                            // Contacts without any email are left out of both the payload and the
                            // lookup map.
                            if (emails.size() > 0) {
                                UserSearchResultData data = new UserSearchResultData(contactID, name, emails);
                                pplValue.put(data.getAndroidContactID(), data.toJSON());
                                androidContactID2UserSearchResultData.put(contactID, data);
                            }
                        }
                    } else {
                        resultHandler.sendClientResult(requestID, ResultCode.OK, null, new Parcelable[0]);
                        return;
                    }
                    ppl.put("ppl", pplValue);

                    // The response's "value" object is keyed by contact ID. IDs missing from the
                    // map are ignored, and each match gets the server's friend info attached.
                    apiPlz.searchFriends(ppl.toString(), authPlz, new ApiEngineProgressHandler() {
                        @Override
                        public void handleResult(ApiEngineResult result) {
                            try {
                                ArrayList<UserSearchResultData> allFriends = new ArrayList<UserSearchResultData>();
                                ResultCode resultCode = resultCodeForResult(result);
                                String resultMessage = apiPlz.getErrorText(result);
                                if (resultCode == ResultCode.OK) {
                                    JSONObject resultJSON = (JSONObject) result.resultObject;
                                    if (resultJSON.has("value")) {
                                        JSONObject valueJSON = (JSONObject) resultJSON.get("value");
                                        Iterator<String> it = valueJSON.keys();
                                        while (it.hasNext()) {
                                            String androidContactID = it.next();
                                            UserSearchResultData data = androidContactID2UserSearchResultData.get(androidContactID);
                                            if (data != null) {
                                                JSONObject d = (JSONObject) valueJSON.get(androidContactID);
                                                data.setFriendInfo(d);
                                                allFriends.add(data);
                                            }
                                        }

                                    }
                                }
                                // Reported under the ID allocated above. A failed response still
                                // sends an empty array, with code FAILED.
                                resultHandler.sendClientResult(requestID, resultCode, resultMessage, allFriends.toArray(new Parcelable[0]));
                            } catch (Exception e) {
                                Log.d(ClientPlz.TAG, "searcFriends.handleResult", e);
                                // Any exception while parsing becomes FAILED with a null message
                                // and a null object.
                                resultHandler.sendClientResult(requestID, ResultCode.FAILED, null, null);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.d(ClientPlz.TAG, "searchFriends", ex);
                    // Any exception while reading contacts or building the payload is reported the
                    // same way.
                    resultHandler.sendClientResult(requestID, ResultCode.FAILED, null, null);
                } finally {
                    // The outer contacts cursor is closed on every path, including the early
                    // return for no contacts.
                    if (cursor != null) cursor.close();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
        return requestID;
    }

    /**
     * Calls both synchromat syncs in sequence; used after sign-in and on app open.
     */
    public void synchAccountInfo() {
        synchromat.synchAccountInfo();
        synchromat.synchSharingServices();
    }

    /**
     * Credentials are set first so the upkeep and the syncs carry them. Only the token is saved
     * under "authToken"; "authSecret" is not written here.
     */
    private void finishAuthorization(AuthCredentials token) {
        setAuthPlz(token);
        synchromat.runUpkeepOnce();
        synchAccountInfo();
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("authToken", authPlz.token);
        prefsEdit.commit();
    }

    /**
     * Reports a request ID from nextRequestID, not the one the module call returns. Success means
     * the result object is non-null and is used as AuthCredentials; in that case the client is
     * signed in before the handler is told. Message and object are always null.
     */
    public long authenticateUser(String username, String password, final ClientPlzResultHandler resultHandler) {
        final long requestID = apiEngine.nextRequestID();
        apiPlz.authenticateUser(username, password, new ApiEngineProgressHandler() {
            @Override
            public void handleResult(ApiEngineResult apiResult) {
                ResultCode resultCode = ResultCode.FAILED;
                if(apiResult.resultObject != null) {
                    AuthCredentials token = (AuthCredentials) apiResult.resultObject;
                    finishAuthorization(token);
                    resultCode = ResultCode.OK;
                }
                resultHandler.sendClientResult(requestID, resultCode, null, null);
            }
        });
        return requestID;
    }

    /**
     * On OK with a "value" object, the handler builds AssistedSignupData. If that data carries
     * credentials, the client is signed in. The data is reported either way, so the caller can
     * continue a signup. A JSONException becomes FAILED with null data.
     */
    public long assistAuthentication(String serviceName, String username, String password, final ClientPlzResultHandler resultHandler) {

        return apiPlz.assistAuthentication(serviceName, username, password, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                try {
                    ResultCode resultCode = resultCodeForResult(apiResult);
                    String resultMessage = apiPlz.getErrorText(apiResult);
                    AssistedSignupData d = null;
                    if(resultCode == ResultCode.OK) {
                        JSONObject resultJSON = (JSONObject) apiResult.resultObject;
                        if (resultJSON.has("value")) {
                            JSONObject valueJSON = (JSONObject) resultJSON.get("value");
                            d = new AssistedSignupData(valueJSON);
                            AuthCredentials token = d.getAuthCredentials();
                            if (token != null)
                                finishAuthorization(token);
                        }
                    }
                    resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, d);
                } catch (JSONException ex) {
                    Log.e(TAG, "assistAuthentication");
                    resultHandler.sendClientResult(apiResult.requestID, ResultCode.FAILED, null, null);
                }
            }
        });
    }

    /**
     * Same flow as assistAuthentication, with an access token for the named service instead of a
     * username and password.
     */
    public long assistAuthenticationWithToken(String serviceName, String accessToken, final ClientPlzResultHandler resultHandler) {

        return apiPlz.assistAuthenticationWithToken(serviceName, accessToken, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                try {
                    ResultCode resultCode = resultCodeForResult(apiResult);
                    String resultMessage = apiPlz.getErrorText(apiResult);
                    AssistedSignupData d = null;
                    if(resultCode == ResultCode.OK) {
                        JSONObject resultJSON = (JSONObject) apiResult.resultObject;
                        if (resultJSON.has("value")) {
                            JSONObject valueJSON = (JSONObject) resultJSON.get("value");
                            d = new AssistedSignupData(valueJSON);
                            AuthCredentials token = d.getAuthCredentials();
                            if (token != null)
                                finishAuthorization(token);
                        }
                    }
                    resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, d);
                } catch (JSONException ex) {
                    Log.e(TAG, "assistAuthenticationWithToken");
                    resultHandler.sendClientResult(apiResult.requestID, ResultCode.FAILED, null, null);
                }
            }
        });
    }

    /**
     * Links an external service with a username and password to the signed-in account; only the
     * code and error text are reported.
     */
    public long linkAccountForService(String serviceName, String username, String password, final ClientPlzResultHandler resultHandler) {

        return apiPlz.linkAccountForService(serviceName, username, password, authPlz, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {

                resultHandler.sendClientResult(apiResult.requestID, resultCodeForResult(apiResult), apiPlz.getErrorText(apiResult), null);
            }
        });
    }

    /**
     * Overload that links with an access token instead of a username and password.
     */
    public long linkAccountForService(String serviceName, String accessToken, final ClientPlzResultHandler resultHandler) {

        return apiPlz.linkAccountForService(serviceName, accessToken, authPlz, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {

                resultHandler.sendClientResult(apiResult.requestID, resultCodeForResult(apiResult), apiPlz.getErrorText(apiResult), null);
            }
        });
    }


    /**
     * Sends the current credentials and reports only the code and error text; the signed-in state
     * is not changed here.
     */
    public long authenticatePing(final ClientPlzResultHandler resultHandler) {
        return apiPlz.authenticatePing(authPlz, new ApiEngineProgressHandler() {
            @Override
            public void handleResult(ApiEngineResult apiResult) {
                resultHandler.sendClientResult(apiResult.requestID, resultCodeForResult(apiResult), apiPlz.getErrorText(apiResult), null);
            }
        });
    }

    /**
     * On OK with a "value" object, the handler reports it wrapped as FacebookAppInfoData;
     * otherwise the data is null.
     */
    public long getFacebookAppInfo(final ClientPlzResultHandler resultHandler) {
        return apiPlz.getFacebookAppInfo(authPlz, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                try {
                    ResultCode resultCode = resultCodeForResult(apiResult);
                    String resultMessage = apiPlz.getErrorText(apiResult);
                    FacebookAppInfoData d = null;
                    if(resultCode == ResultCode.OK) {
                        JSONObject resultJSON = (JSONObject) apiResult.resultObject;
                        if (resultJSON.has("value")) {
                            JSONObject valueJSON = (JSONObject) resultJSON.get("value");
                            d = new FacebookAppInfoData(valueJSON);
                        }
                    }
                    resultHandler.sendClientResult(apiResult.requestID, resultCode, resultMessage, d);
                } catch (JSONException ex) {
                    Log.e(TAG, "getFacebookAppInfo");
                }
            }
        });
    }

    /**
     * Synchromat stores the picture and returns its database id. A media scan is requested only
     * while connected and only for paths not ending in ".upload" or ".aviary"; for example "a.jpg"
     * is scanned and "a.jpg.upload" is not.
     */
    public long addPic(String imgPath) {
        long dbID = synchromat.addPic(imgPath);
        if (mediaScanner.isConnected()) {
            if (!imgPath.endsWith(".upload") && !imgPath.endsWith(".aviary"))
                mediaScanner.scanFile(imgPath, null);
        }
        return dbID;
    }

    /**
     * The picture info is passed on as its JSON string form.
     */
    public void acceptPic(long dbID, PicInfoData picInfo) {
        synchromat.acceptPic(dbID, picInfo.toJSONString());
    }

    public void cancelPic(long dbID) { synchromat.cancelPic(dbID); }
 
    public long getPicsNeedingWorkCount() {
        return dbPlz.getPicsNeedingWorkCount();
    }

    /**
     * Reads value.autologin_uri and turns it into a full URL with constructURL. If parsing throws,
     * the object stays null, but the code still comes from resultCodeForResult, so OK can arrive
     * with a null URL.
     */
    public long getAutologinURI(String apiURI, final ClientPlzResultHandler resultHandler) {
        return apiPlz.getAutologinURI(apiURI, authPlz, new ApiEngineProgressHandler() {
            @Override public void handleResult(ApiEngineResult apiResult) {
                String clientResultObject=null;
                try {
                    if (apiPlz.resultIsOk(apiResult)) {
                        JSONObject resultJSON = (JSONObject) apiResult.resultObject;
                        JSONObject valueJSON = resultJSON.getJSONObject("value");
                        clientResultObject = apiPlz.constructURL(valueJSON.getString("autologin_uri"));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "getAutologinURI", ex);
                }
                resultHandler.sendClientResult(apiResult.requestID, resultCodeForResult(apiResult), apiPlz.getErrorText(apiResult), clientResultObject);
            }
        });
    }

    public String getURIForPathQueryFragment(String pathQueryFragment) {
        return apiPlz.constructURL(pathQueryFragment);
    }

    /**
     * Returns null when signed out. Otherwise it drops the token's first two characters,
     * URL-encodes the rest and wraps it as "1|…" in quotes. Token "1|oauth_secret=S&oauth_token=T"
     * gives "\"1|oauth_secret%3DS%26oauth_token%3DT\"".
     */
    public String getWebAuthSlug() {
        String slug = null;
        if (authPlz != null) {
            try {
                String escapedToken =URLEncoder.encode(authPlz.token.substring(2),"UTF-8");
                slug = String.format("\"1|%s\"", escapedToken);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "getWebAuthSlug", e);
            }
        }
        return slug;
    }

    public long getLocationSearchCount() { return locationSearchCount; }
    public Location getLastSearchLocation() { return lastSearchLocation; }
    /**
     * Places go into the database, favorites first and then nearby ones, each tagged with its
     * flag. The handler reports no object, so callers read the places from the database.
     * lastSearchLocation moves only when purgePlaces is true. Parse errors are logged, and the
     * code still comes from resultCodeForResult.
     */
    public long searchLocations(Location centerLocation, String apiQueryString, boolean purgePlaces, final ClientPlzResultHandler resultHandler) {

        locationSearchCount += 1;
        return apiPlz.searchLocations(centerLocation, apiQueryString,
                authPlz, new ApiEngineProgressHandler() {
                    @Override public void handleResult(ApiEngineResult apiResult) {
                        // The counter is decremented before parsing so that failed or malformed
                        // responses also count as finished.
                        locationSearchCount -= 1;
                        try {
                            if (apiPlz.resultIsOk(apiResult)) {
                                JSONObject resultJSON = (JSONObject) apiResult.resultObject;
                                JSONObject valueJSON = resultJSON.getJSONObject("value");
                                ArrayList<PlaceData> places = new ArrayList<PlaceData>();
                                if (valueJSON.has("favorite_places")) {
                                    JSONArray favPlacesJSON = valueJSON.getJSONArray("favorite_places");
                                    for (int i = 0; i < favPlacesJSON.length(); ++i) {
                                        PlaceData venue = new PlaceData(favPlacesJSON.getJSONObject(i), PlaceData.FLAG_FAVORITE);
                                        places.add(venue);
                                    }
                                }
                                if (valueJSON.has("nearby_places")) {
                                    JSONArray nearbyPlacesJSON = valueJSON.getJSONArray("nearby_places");
                                    for (int i = 0; i < nearbyPlacesJSON.length(); ++i) {
                                        PlaceData venue = new PlaceData(nearbyPlacesJSON.getJSONObject(i), PlaceData.FLAG_NEARBY);
                                        places.add(venue);
                                    }
                                }
                                dbPlz.insertPlaces(places, purgePlaces);
                                if (purgePlaces)
                                    lastSearchLocation = centerLocation;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "searchLocations", ex);
                        }
                        resultHandler.sendClientResult(apiResult.requestID, resultCodeForResult(apiResult), apiPlz.getErrorText(apiResult), null);
                    }
                });
    }

    /**
     * Builds one event and only buffers it; sending happens on a later flushLogs. Extra entries
     * are written first, so "event", "device_id" and "app_id" overwrite clashing keys. A key or
     * value that is not a String throws; the catch logs it, and the event is still queued with the
     * fields put so far.
     */
    public void logEvent(String event, Map<? ,?> extraInfo) {
        JSONObject eventJSON = new JSONObject();
        try {
            if (extraInfo != null) {
                for (Map.Entry e : extraInfo.entrySet()) {
                    String key = (String) e.getKey();
                    String val = (String) e.getValue();
                    eventJSON.put(key, val);
                }
            }
            eventJSON.put("event", event);
            eventJSON.put("device_id", deviceId);
            eventJSON.put("app_id", "rangefinder");
        } catch (Exception ex) {
            Log.e(TAG, "logEvent", ex);
        }

        eventLock.lock();
        try {
            pendingEvents.add(eventJSON);
        } catch (Exception ex) {
            Log.e(TAG, "logEvent", ex);
        }
        finally {
            eventLock.unlock();
        }
    }

    /**
     * Like logEvent, with funnel, step number and step name fields. It then forces a flush,
     * ignoring the 10 second throttle.
     */
    public void logFunnel(String funnel, int step, String stepName, Map<? ,?> extraInfo) {
        JSONObject eventJSON = new JSONObject();
        try {
            if (extraInfo != null) {
                for (Map.Entry e : extraInfo.entrySet()) {
                    String key = (String) e.getKey();
                    String val = (String) e.getValue();
                    eventJSON.put(key, val);
                }
            }
            eventJSON.put("funnel", funnel);
            eventJSON.put("step", step);
            eventJSON.put("step_name", stepName);
            eventJSON.put("device_id", deviceId );
            eventJSON.put("app_id", "rangefinder");
        } catch (Exception ex) {
            Log.e(TAG, "logFunnel", ex);
        }


        eventLock.lock();
        try {
            pendingEvents.add(eventJSON);
        } catch (Exception ex) {
            Log.e(TAG, "logFunnel", ex);
        } finally {
            eventLock.unlock();
        }
        flushLogs(true);
    }

    public void flushLogs() { flushLogs(false); }
    /**
     * Unless forced, it returns if less than 10000 ms have passed since the last real send. The
     * buffer is copied and cleared under the lock, and the network call is made outside it. If
     * sending fails, the handler puts the failed batch back in front of events queued meanwhile:
     * with batch [A,B] failing and C added since, the buffer becomes [A,B,C].
     */
    public void flushLogs(boolean ignoreTimestamp) {
        long now = SystemClock.elapsedRealtime();
        if (!ignoreTimestamp && now-lastEventFlushTime < 10000) {
            Log.d(TAG, "Not enough time has elapsed since last flush. skipping.");
            return;
        }
        JSONArray eventsJSON = null;
        eventLock.lock();
        try {
            if (pendingEvents.size() > 0) {
                eventsJSON = new JSONArray(pendingEvents);
                pendingEvents.clear();
            }
        } catch (Exception ex) {
            Log.e(TAG, "flushLogs", ex);
        } finally {
            eventLock.unlock();
        }

        if (eventsJSON != null) {
            // The timestamp moves only when something is actually sent, so an empty buffer does
            // not delay the next flush.
            lastEventFlushTime = now;
            final JSONArray finalJSON = eventsJSON;
            String eventsText = eventsJSON.toString();
            Log.d(TAG, "Flushing events: " + eventsText);
            apiPlz.logEvents(eventsText, authPlz, new ApiEngineProgressHandler() {
                   @Override
                   public void handleResult(ApiEngineResult result) {
                       if (!apiPlz.resultIsOk(result)) {
                           // add back to buffer
                           eventLock.lock();
                           try {
                               ArrayList<JSONObject> bufferedEvents = new ArrayList<JSONObject>();
                               for (int i = 0 ; i < finalJSON.length(); ++i) {
                                   JSONObject j = (JSONObject) finalJSON.get(i);
                                   bufferedEvents.add(j);
                               }
                               bufferedEvents.addAll(pendingEvents);
                               pendingEvents = bufferedEvents;
                           } catch (Exception ex) {
                               Log.e(TAG, "flushlogs progress handler", ex);
                           } finally {
                               eventLock.unlock();
                           }
                       }else{
                           Log.d(TAG,"Successfully flushed events");
                       }
                   }
               }
            );

        }
    }


    /**
     * Requests the "self" user and reads value.users with opt methods, so a missing part yields
     * null instead of an exception. A feed is built only when exactly one user comes back;
     * otherwise the handler reports null with the computed code.
     */
    public long getMyPicsFeed(long refPicID, String picSizes, final ClientPlzResultHandler resultHandler) {
        long requestID = apiPlz.getUser("self", false, true, refPicID, picSizes, authPlz, new ApiEngineProgressHandler() {
            @Override
            public void handleResult(ApiEngineResult result) {
                ResultCode resultCode = resultCodeForResult(result);
                String resultMessage = apiPlz.getErrorText(result);
                PicFeedResult myPicFeed = null;
                JSONArray usersJSON = null;

                JSONObject resultJSON = (JSONObject) result.resultObject;
                if (resultJSON != null)
                    resultJSON= resultJSON.optJSONObject("value");
                if (resultJSON != null)
                    usersJSON = resultJSON.optJSONArray("users");
                if (usersJSON != null && usersJSON.length()==1) {
                    myPicFeed = new PicFeedResult(usersJSON.optJSONObject(0));
                }
                resultHandler.sendClientResult(result.requestID,resultCode,resultMessage,
                        myPicFeed);

            }
        });
        return requestID;
    }

    /**
     * Signed in: stamps the last-opened time and runs both syncs. Signed out: only sharing
     * services are synced.
     */
    public void onAppOpened() {
        if (isAuthenticated()) {
            PrefsPlz.touchTimestamp(prefs, PrefsPlz.PREF_LAST_APP_OPENED_TIMESTAMP);
            synchAccountInfo();
        } else {
            synchromat.synchSharingServices();
        }
    }

    // MEDIASCANNERCONNECTIONCLIENT methods
    @Override
    public void onMediaScannerConnected() {
    }

    /**
     * Both scanner callbacks do nothing; scan results are not used.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

    /**
     * Forwarded to synchromat, which owns the push registration.
     */
    public void setC2DMRegistrationID(String registrationID) {
        synchromat.setC2DMRegistrationID(registrationID);
    }

    /**
     * Prepending "" turns a null identifier into the text "null", so hashCode never sees null. The
     * UUID's high half is the Android ID's hash; the low half ORs the device id's hash, shifted
     * left 32 bits, with the SIM serial's hash. The same identifiers always give the same UUID.
     */
    public String genDeviceUUID() {
        final String tmDevice, tmSerial,androidId;
        tmDevice =  "" + telephonyManager.getDeviceId();
        tmSerial = "" + telephonyManager.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(contentResolver,
                android.provider.Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

}
