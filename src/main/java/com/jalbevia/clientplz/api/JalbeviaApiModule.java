package com.jalbevia.clientplz.api;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.jalbevia.api.ApiEngine;
import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.api.ApiSpec;
import com.jalbevia.api.CountingFileBody;
import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.api.auth.OAuth2Module;
import com.jalbevia.api.decoderrings.JsonDecoderRing;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Builds requests to the Jalbevia API. Requests are authorized by OAuth2Module and decoded as
 * JSON. A good answer is a 2xx status with {"value": ...}; a refused one carries
 * {"error":{"code":..,"message":..}}. Each call returns the engine's request ID, or -1 if dispatch
 * threw.
 */
public class JalbeviaApiModule {

    private static final String TAG = "JalbeviaApiModule";

    private static final String DEFAULT_API_URL = "http://www.photoapp.example";
    private static final String API_PATH = "/api";
    private static final String METHOD_ACCESS_TOKEN = "oauth/access_token";

    private static final String CONSUMER_KEY = "YOUR_JALBEVIA_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_JALBEVIA_CONSUMER_SECRET";

    private static final String KEY_ERROR = "error";
    private static final String KEY_MESSAGE = "message";

    private ApiEngine apiEngine;
    private ApiSpec apiSpec;
    private OAuth2Module oauth2Module;
    private String baseURL;

    public JalbeviaApiModule(ApiEngine apiEngine, PackageInfo packageInfo) {
        this.apiEngine = apiEngine;
        // The client version already travels in the engine's User-Agent.
        baseURL = System.getProperty("jalbevia.api.url", DEFAULT_API_URL);
        URI uri = URI.create(baseURL);
        oauth2Module = new OAuth2Module(CONSUMER_KEY, CONSUMER_SECRET, baseURL + "/" + METHOD_ACCESS_TOKEN, apiEngine.getHttpClient());
        apiSpec = new ApiSpec(uri.getScheme(), uri.getHost(), uri.getPort(), API_PATH, oauth2Module, new JsonDecoderRing());
    }

    public boolean resultIsOk(ApiEngineResult result) {
        // A network failure has status -1 and no body, so it is never ok.
        return result != null && result.httpStatus >= 200 && result.httpStatus < 300
                && result.resultObject instanceof JSONObject
                && !((JSONObject) result.resultObject).has(KEY_ERROR);
    }

    /**
     * null for an ok result, and when there is no message to show (e.g. no response at all).
     */
    public String getErrorText(ApiEngineResult result) {
        if (resultIsOk(result) || result == null || !(result.resultObject instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) result.resultObject;
        JSONObject error = json.optJSONObject(KEY_ERROR);
        if (error != null) {
            return error.optString(KEY_MESSAGE, null);
        }
        return json.optString(KEY_ERROR, null);
    }

    /**
     * Example: "/minline/rangefinder#/dashboard/" gives baseURL + that, unencoded.
     */
    public String constructURL(String pathQueryFragment) {
        return baseURL + pathQueryFragment;
    }

    /**
     * Skips keys whose value is null, so optional arguments are simply left out.
     */
    private static HashMap<String, String> args(String... keysAndValues) {
        HashMap<String, String> args = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                args.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return args;
    }

    private long post(String method, HashMap<String, String> args, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            request = apiEngine.dispatchPost(apiSpec, method, args, authCreds, null, progressHandler);
        } catch (Exception e) {
            Log.e(TAG, method, e);
        }
        return request;
    }

    private long get(String method, HashMap<String, String> args, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            request = apiEngine.dispatchGet(apiSpec, method, args, authCreds, null, progressHandler);
        } catch (Exception e) {
            Log.e(TAG, method, e);
        }
        return request;
    }

    public long createAccount(String username, String email, String password, String fullName, ApiEngineProgressHandler progressHandler) {
        return createAccountWithAssistedSignupToken(username, email, password, fullName, null, progressHandler);
    }

    public long createAccountWithAssistedSignupToken(String username, String email, String password, String fullName, String assistedSignupToken, ApiEngineProgressHandler progressHandler) {
        return post("account/create", args("username", username, "email", email, "password", password,
                "full_name", fullName, "assisted_signup_token", assistedSignupToken), null, progressHandler);
    }

    public long followUser(long userID, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("users/" + userID + "/follow", args("user_id", String.valueOf(userID)), authCreds, progressHandler);
    }

    public long unfollowUser(long userID, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("users/" + userID + "/unfollow", args("user_id", String.valueOf(userID)), authCreds, progressHandler);
    }

    public long registerForPush(String registrationID, String appID, String platform, boolean unregister, String deviceID, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("push/register", args("registration_id", registrationID, "app_id", appID, "platform", platform,
                "unregister", unregister ? "1" : "0", "device_id", deviceID), authCreds, progressHandler);
    }

    public long searchFriends(String pplJson, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("friends/search", args("ppl", pplJson), authCreds, progressHandler);
    }

    /**
     * The token exchange blocks, so it runs on the engine's pool. The handler gets the
     * AuthCredentials as resultObject, or null when they were refused or unreachable.
     */
    public long authenticateUser(final String username, final String password, final ApiEngineProgressHandler progressHandler) {
        final long request = apiEngine.nextRequestID();
        apiEngine.dispatchRunnable(new Runnable() {
            @Override
            public void run() {
                AuthCredentials authCreds = oauth2Module.getAuthenticatedCredentials(username, password);
                progressHandler.handleResult(new ApiEngineResult(request, METHOD_ACCESS_TOKEN, authCreds != null ? 200 : 401, authCreds));
            }
        });
        return request;
    }

    public long assistAuthentication(String serviceType, String username, String password, ApiEngineProgressHandler progressHandler) {
        return post("account/assist", args("service_type", serviceType, "username", username, "password", password), null, progressHandler);
    }

    public long assistAuthenticationWithToken(String serviceType, String accessToken, ApiEngineProgressHandler progressHandler) {
        return post("account/assist", args("service_type", serviceType, "access_token", accessToken), null, progressHandler);
    }

    public long linkAccountForService(String serviceType, String username, String password, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("account/link", args("service_type", serviceType, "username", username, "password", password), authCreds, progressHandler);
    }

    public long linkAccountForService(String serviceType, String accessToken, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("account/link", args("service_type", serviceType, "access_token", accessToken), authCreds, progressHandler);
    }

    public long authenticatePing(AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return get("account/ping", null, authCreds, progressHandler);
    }

    public long getFacebookAppInfo(AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return get("facebook/app_info", null, authCreds, progressHandler);
    }

    public long getAutologinURI(String uri, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("account/autologin", args("uri", uri), authCreds, progressHandler);
    }

    /**
     * centerLocation may be null (no fix yet); then only the query is sent.
     */
    public long searchLocations(Location centerLocation, String query, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        String lat = null, lon = null;
        if (centerLocation != null) {
            lat = String.valueOf(centerLocation.getLatitude());
            lon = String.valueOf(centerLocation.getLongitude());
        }
        return get("places/search", args("lat", lat, "lon", lon, "q", query), authCreds, progressHandler);
    }

    public long logEvents(String eventsJson, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("events/log", args("events", eventsJson), authCreds, progressHandler);
    }

    /**
     * refPicID 0 asks for the newest pics, otherwise for the pics older than it.
     */
    public long getUser(String userID, boolean includeProfile, boolean includePics, long refPicID, String picSizes, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return get("users/" + userID, args("include_profile", String.valueOf(includeProfile), "include_pics", String.valueOf(includePics),
                "ref_pic_id", String.valueOf(refPicID), "pic_sizes", picSizes), authCreds, progressHandler);
    }

    public long getAccountInfo(AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return get("account", null, authCreds, progressHandler);
    }

    public long getSharingServices(AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return get("sharing_services", null, authCreds, progressHandler);
    }

    public long createPic(AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("pics/create", null, authCreds, progressHandler);
    }

    public long acceptPic(long picID, String info, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("pics/" + picID + "/accept", args("pic_id", String.valueOf(picID), "info", info), authCreds, progressHandler);
    }

    public long cancelPic(long picID, AuthCredentials authCreds, ApiEngineProgressHandler progressHandler) {
        return post("pics/" + picID + "/cancel", args("pic_id", String.valueOf(picID)), authCreds, progressHandler);
    }

    /**
     * The file part reports send progress to the handler while it is written.
     */
    public long setPicFile(long picID, String path, AuthCredentials authCreds, ExecutorService executor, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            HashMap<String, ContentBody> parts = new HashMap<String, ContentBody>();
            parts.put("pic_id", new StringBody(String.valueOf(picID)));
            parts.put("file", new CountingFileBody(new FileBody(new File(path), "image/jpeg"), progressHandler));
            request = apiEngine.dispatchMultipart(apiSpec, "pics/" + picID + "/file", parts, authCreds, executor, progressHandler);
        } catch (Exception e) {
            Log.e(TAG, "setPicFile", e);
        }
        return request;
    }
}
