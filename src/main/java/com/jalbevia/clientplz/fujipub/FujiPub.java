/*
 * Offers asynchronous calls to the print service: fetching the mail-order catalog, creating and
 * updating an order, checking out with a payment, and reading an order back. Each public method
 * sends its request through FujiPubApiModule and returns the request ID at once. Later the engine
 * calls a handler that turns the response into a ResultCode, the Status description and a result
 * object, and passes them to the caller's ClientPlzResultHandler with that same ID. Each instance
 * owns one ApiEngine, which onDestroy stops.
 */
package com.jalbevia.clientplz.fujipub;

import com.jalbevia.api.ApiEngine;
import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.clientplz.ClientPlzResultHandler;
import com.jalbevia.clientplz.ClientPlzResultHandler.ResultCode;

import org.json.JSONObject;

public class FujiPub {
    
    private static final String KEY_CATALOG = "Catalog";
    private static final String KEY_ORDER = "Order";
    
    private ApiEngine apiEngine;
    private FujiPubApiModule api;
    
    public FujiPub() {
        apiEngine = new ApiEngine(2, 2, 2, "jalbevia Android", 30L);
        api = new FujiPubApiModule(apiEngine);
    }
    
    /**
     * Stops the engine created in the constructor. No other code here releases it, so the owner
     * should call this once it no longer needs results.
     */
    public void onDestroy() {
        apiEngine.terminate();
    }
    
    /**
     * OK only when the body's Status.Code is 200. An empty body, a missing code or any other value
     * all map to FAILED.
     */
    private ResultCode resultCodeForResult(ApiEngineResult httpResult) {
        return (api.resultIsOk(httpResult) ? ResultCode.OK : ResultCode.FAILED);
    }
    
    /**
     * Returns the engine's request ID, or -1 when the dispatch threw. Callers can match it with
     * engineResult.requestID passed to their handler.
     */
    public long getMailOrderCatalog(final ClientPlzResultHandler resultHandler) {
        long requestID = api.getMailOrderCatalog(new ApiEngineProgressHandler() {

            @Override
            public void handleResult(ApiEngineResult engineResult) {
                ResultCode resultCode = resultCodeForResult(engineResult);
                String errorMessage = api.getResultMessage(engineResult);
                JSONObject jsonObject = (JSONObject)engineResult.resultObject;
                Catalog catalog = null;
                // A response with code 200 but no "Catalog" object is still reported as FAILED
                // with the message "Failure", so a non-null catalog reaches the handler only
                // together with OK.
                if( resultCode==ResultCode.OK ){
                    if( jsonObject!=null && jsonObject.has(KEY_CATALOG) )
                        catalog = new Catalog(jsonObject.optJSONObject(KEY_CATALOG));
                    else {
                        resultCode = ResultCode.FAILED;
                        errorMessage = "Failure";
                    }
                }
                // errorMessage comes from Status.Description and may be null when the body has
                // none, on failure as well as on success.
                resultHandler.sendClientResult(engineResult.requestID, resultCode, errorMessage, catalog);
            }
            
        });
        return requestID;
    }
    
    /**
     * order.toJSON() runs here, before dispatch, so the request body reflects the order as it is
     * at call time.
     */
    public long createOrder(Order order, final ClientPlzResultHandler resultHandler) {
        long requestID = api.createOrder(order.toJSON(), new ApiEngineProgressHandler() {

            @Override
            public void handleResult(ApiEngineResult engineResult) {
                ResultCode resultCode = resultCodeForResult(engineResult);
                String errorMessage = api.getResultMessage(engineResult);
                JSONObject jsonObject = (JSONObject)engineResult.resultObject;
                // On failure userData is an Integer: the body's Status code (-1 if absent), or null
                // with no body. On success it becomes an OrderResult, so handlers must check its
                // type.
                Object userData = (jsonObject==null ? null : api.getResultCode(engineResult));
                if( resultCode==ResultCode.OK ){
                    if( jsonObject!=null )
                        userData = new Order.OrderResult(jsonObject);
                    else {
                        resultCode = ResultCode.FAILED;
                        errorMessage = "Failure";
                    }
                }
                resultHandler.sendClientResult(engineResult.requestID, resultCode, errorMessage, userData);
            }
            
        });
        return requestID;
    }
    
    /**
     * Sends the full order JSON to the existing order's path; the result is handled the same way
     * as in createOrder.
     */
    public long updateOrder(String orderId, Order order, final ClientPlzResultHandler resultHandler) {
        long requestID = api.updateOrder(orderId, order.toJSON(), new ApiEngineProgressHandler() {

            @Override
            public void handleResult(ApiEngineResult engineResult) {
                ResultCode resultCode = resultCodeForResult(engineResult);
                String errorMessage = api.getResultMessage(engineResult);
                JSONObject jsonObject = (JSONObject)engineResult.resultObject;
                // Same result shape as createOrder: an OrderResult on success, an Integer code
                // otherwise, null with no body.
                Object userData = (jsonObject==null ? null : api.getResultCode(engineResult));
                if( resultCode==ResultCode.OK ){
                    if( jsonObject!=null )
                        userData = new Order.OrderResult(jsonObject);
                    else {
                        resultCode = ResultCode.FAILED;
                        errorMessage = "Failure";
                    }
                }
                resultHandler.sendClientResult(engineResult.requestID, resultCode, errorMessage, userData);
            }
            
        });
        return requestID;
    }
    
    /**
     * Unlike the other calls, the handler gets no parsed model, so success must be read from
     * resultCode.
     */
    public long checkout(final String orderID, final Order.Payment payment, final ClientPlzResultHandler resultHandler) {
        long requestID = api.checkout(orderID, payment.toJSON(), new ApiEngineProgressHandler() {

            @Override
            public void handleResult(ApiEngineResult engineResult) {
                ResultCode resultCode = resultCodeForResult(engineResult);
                String errorMessage = api.getResultMessage(engineResult);
                // Checkout sends the Integer status code, on success too. It is -1 when the body
                // has no code, and null when there is no body.
                Integer apiResult = (engineResult.resultObject==null ? null : api.getResultCode(engineResult));
                resultHandler.sendClientResult(engineResult.requestID, resultCode, errorMessage, apiResult);
            }
            
        });
        return requestID;
    }
    
    /**
     * Reads an order back. On OK without an "Order" object the result becomes FAILED with
     * "Failure" and a null order.
     */
    public long getOrder(String orderID, final ClientPlzResultHandler resultHandler) {
        long requestID = api.getOrder(orderID, new ApiEngineProgressHandler() {

            @Override
            public void handleResult(ApiEngineResult engineResult) {
                ResultCode resultCode = resultCodeForResult(engineResult);
                String errorMessage = api.getResultMessage(engineResult);
                JSONObject jsonObject = (JSONObject)engineResult.resultObject;
                Order order = null;
                if( resultCode==ResultCode.OK ) {
                    if( jsonObject!=null && jsonObject.has(KEY_ORDER) )
                        order = new Order(jsonObject.optJSONObject(KEY_ORDER));
                    else {
                        resultCode = ResultCode.FAILED;
                        errorMessage = "Failure";
                    }
                }
                resultHandler.sendClientResult(engineResult.requestID, resultCode, errorMessage, order);
            }
            
        });
        return requestID;
    }
    
}
