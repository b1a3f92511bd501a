/*
 * Describes the print service's HTTP API for ApiEngine. Base URL, path, API-key authorization and
 * JSON decoding are bundled into one ApiSpec built in the constructor. Each request method turns
 * its arguments into a method path and JSON body, dispatches it on the shared engine, and returns
 * the request ID, or -1 if dispatch threw. getResultCode and getResultMessage read the Status
 * object in a decoded response body, and FujiPub uses them to judge success.
 */
package com.jalbevia.clientplz.fujipub;

import android.util.Log;

import com.jalbevia.api.ApiEngine;
import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.api.ApiSpec;
import com.jalbevia.api.decoderrings.DecoderRing;
import com.jalbevia.api.decoderrings.JsonDecoderRing;

import java.net.URI;

import org.json.JSONObject;

public class FujiPubApiModule {
    
    private static final String API_SCHEME = "https";
    private static final String API_HOST = "webservices.fujifilmesys.com";
    private static final int API_PORT = 443;
    private static final String API_PATH = "/spa/v2";
    
    private static final String API_KEY = "YOUR_FUJIPUB_API_KEY";
    
    private static final String METHOD_GET_MAILORDER_CATALOG = "Catalogs/MailOrder";
    private static final String METHOD_ORDERS = "Orders";
    
    private static final String KEY_STATUS = "Status";
    private static final String KEY_CODE = "Code";
    private static final String KEY_DESCRIPTION = "Description";
    
    private ApiEngine apiEngine;
    private ApiSpec apiSpec;
    private FujiPubAuthModule authModule;
    
    public FujiPubApiModule(ApiEngine apiEngine) {
        this.apiEngine = apiEngine;
        authModule = new FujiPubAuthModule(API_KEY);
        DecoderRing decoderRing = new JsonDecoderRing();
        // When the fujipub.api.url system property is set, it replaces the default scheme, host
        // and port. URI.getPort gives -1 if that URL names no port.
        URI url = URI.create(System.getProperty("fujipub.api.url", API_SCHEME + "://" + API_HOST + ":" + API_PORT));
        apiSpec = new ApiSpec(url.getScheme(), url.getHost(), url.getPort(), API_PATH, authModule, decoderRing);
    }
    
    /**
     * Success is judged by the body's Status.Code, not by the HTTP status. A body like
     * {"Status":{"Code":200}} passes; one with Code 404 or with no Status does not.
     */
    public boolean resultIsOk(ApiEngineResult engineResult) {
        return (getResultCode(engineResult)==200);
    }
    
    public Integer getResultCode(ApiEngineResult engineResult) {
        // Stays -1 for a null result, a missing Status or Code, or a result that is not a
        // JSONObject, because the failed cast is caught below.
        Integer resultCode = -1;
        if( engineResult!=null && engineResult.resultObject!=null ) {
            try {
                JSONObject jsonData = (JSONObject)engineResult.resultObject;
                if( jsonData.has(KEY_STATUS) && jsonData.getJSONObject(KEY_STATUS).has(KEY_CODE) )
                    resultCode = jsonData.getJSONObject(KEY_STATUS).getInt(KEY_CODE);
            }
            catch( Exception e ) {
                Log.e("FujiPubApiModule", "getResultCode", e);
            }
        }
        return resultCode;
    }
    
    public String getResultMessage(ApiEngineResult engineResult) {
        // Null rather than an empty string when there is no Status.Description, so callers must
        // handle a null message.
        String resultMessage = null;
        if( engineResult!=null && engineResult.resultObject!=null ) {
            try {
                JSONObject jsonData = (JSONObject)engineResult.resultObject;
                if( jsonData.has(KEY_STATUS) && jsonData.getJSONObject(KEY_STATUS).has(KEY_DESCRIPTION) )
                    resultMessage = jsonData.getJSONObject(KEY_STATUS).getString(KEY_DESCRIPTION);
            }
            catch( Exception e ) {
                Log.e("FujiPubApiModule", "getResultMessage", e);
            }
        }
        return resultMessage;
    }
    
    public long getMailOrderCatalog(ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            // The dispatch is wrapped so that a thrown exception is printed and reported as
            // request ID -1 instead of reaching the caller.
            request = apiEngine.dispatchGet(apiSpec, METHOD_GET_MAILORDER_CATALOG, null, null, progressHandler);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return request;
    }
    
    public long createOrder(JSONObject orderJson, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            request = apiEngine.dispatchPostJson(apiSpec, METHOD_ORDERS, orderJson, null, null, progressHandler);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return request;
    }
    
    public long updateOrder(String orderId, JSONObject orderJson, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            // Builds the per-order path with a trailing slash: orderId "A12" gives "Orders/A12/".
            // The id is joined into the path without encoding.
            request = apiEngine.dispatchPostJson(apiSpec, METHOD_ORDERS+"/"+orderId+"/", orderJson, null, null, progressHandler);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return request;
    }
    
    public long checkout(String orderID, JSONObject paymentInfo, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            request = apiEngine.dispatchPostJson(apiSpec, getCheckoutMethod(orderID), paymentInfo, null, null, progressHandler);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return request;
    }
    
    private String getCheckoutMethod(String orderID) {
        // For orderID "A12" this gives "Orders/A12/checkout/".
        return METHOD_ORDERS + "/" + orderID + "/checkout/";
    }
    
    public long getOrder(String orderID, ApiEngineProgressHandler progressHandler) {
        long request = -1;
        try {
            // GET on the same per-order path that updateOrder posts to.
            request = apiEngine.dispatchGet(apiSpec, getOrderStatusMethod(orderID), null, null, progressHandler);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return request;
    }
    
    private String getOrderStatusMethod(String orderID) {
        return METHOD_ORDERS + "/" + orderID + "/";
    }
    
}
