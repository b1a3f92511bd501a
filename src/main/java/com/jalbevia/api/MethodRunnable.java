/*
 * Runs one API call on whichever thread executes it and reports the outcome. run() gets the
 * request from the subclass through getHttpUriRequest, lets the spec's auth module authorize it
 * and executes it on the HttpClient. It decodes the body with the spec's decoder when one is set.
 * It then hands an ApiEngineResult to the result handler and this runnable to the completion
 * handler. abort() may be called from another thread; the volatile flag and request field let it
 * stop the call before or during execution.
 */
package com.jalbevia.api;

import android.util.Log;

import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.api.auth.AuthModule;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.util.EntityUtils;

public abstract class MethodRunnable implements Runnable {

	private static final String TAG = MethodRunnable.class.getSimpleName();

	/**
	 * The status reported when no response status was read, either because the call was aborted
	 * before it started or because an exception came first.
	 */
	public static final int STATUSCODE_FAILURE = -1;

	public interface IRunnableCompleteHandler {
		void onRunnableComplete(MethodRunnable runnable);
	}

	protected ApiSpec apiSpec;
	protected String methodName;
	protected AuthCredentials authCreds;
	protected HttpClient httpClient;
	protected ApiEngineProgressHandler resultHandler;

	private long requestID;
	private IRunnableCompleteHandler completeHandler;

	private volatile HttpUriRequest httpUriRequest;
	private volatile boolean isAborted;

	public MethodRunnable(long requestID,
						  ApiSpec apiSpec,
						  String methodName,
						  AuthCredentials authCreds,
						  HttpClient httpClient,
						  ApiEngineProgressHandler resultHandler,
						  IRunnableCompleteHandler completeHandler) {
		this.apiSpec = apiSpec;
		this.methodName = methodName;
		this.authCreds = authCreds;
		this.httpClient = httpClient;
		this.resultHandler = resultHandler;
		this.requestID = requestID;
		this.completeHandler = completeHandler;
	}

	protected URI getURI() {
		return this.getURI(null);
	}

	/**
	 * Combines the spec's scheme, host and port, and the path for the method name, with the given
	 * query and no fragment. Any failure is printed and yields null.
	 */
	protected URI getURI(String query) {
		URI methodURI = null;
		try {
			methodURI = URIUtils
				.createURI(this.apiSpec.scheme,
						this.apiSpec.host,
						this.apiSpec.port,
						this.apiSpec.getPathForMethod(this.methodName),
						query,
						null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return methodURI;
	}

	public long getRequestID() {
		return this.requestID;
	}

	/**
	 * The flag is set before the request field is checked, so a request built after this point is
	 * caught by the re-check in runSynchronously.
	 */
	public void abort() {
		isAborted = true;
		if(httpUriRequest != null) {
			try {
				httpUriRequest.abort();
			} catch(UnsupportedOperationException e) {
				// The request is already flagged as aborted; just log it.
				Log.d(TAG, "unsupported abort", e);
			}
		}
	}

	/**
	 * Every exception is caught, so a result is always built; the status and parsed object keep
	 * their defaults of -1 and null unless they are reached.
	 */
	private ApiEngineResult runSynchronously() {
		int returnStatusCode = STATUSCODE_FAILURE;
		Object parsedObject = null;
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "running API call for method: " + this.methodName);
		try {

			if(!isAborted) {

				// Create HttpRequest
				this.httpUriRequest = this.getHttpUriRequest();
				if(isAborted) {
					// abort() came while the request was being built and found none to abort.
					this.httpUriRequest.abort();
				}

				// Execute Request
				AuthModule authModule = this.apiSpec.authModule;
				if(authModule != null) {
					authModule.authorizeRequest(this.httpUriRequest, this.authCreds);
				}
				
				Log.d(TAG, "execute() start");
				HttpResponse response = this.httpClient.execute(this.httpUriRequest);
				Log.d(TAG, "execute() end");

				HttpEntity respEntity = response.getEntity();
				// The status is read before decoding, so if the decoder fails the result still
				// carries the HTTP status, with a null object.
				returnStatusCode = response.getStatusLine().getStatusCode();

				if (respEntity != null) {
					try {

						if (this.apiSpec.decoderRing != null) {
							parsedObject = this.apiSpec.decoderRing.decodeEntity(respEntity);

						} else {
							// Write response to the log
							System.out.println("Content Length: " + respEntity.getContentLength());
							System.out.println(EntityUtils.toString(respEntity));

						}
					} finally {
						// Drains whatever the decoder left unread, even when it threw, so the
						// connection can be released.
						respEntity.consumeContent();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		long endTime = System.currentTimeMillis();
		
		Log.d(TAG, "Method call: " + this.methodName + " completed in " + (endTime - startTime) + "ms");
		
		// The requestID given at construction ties this result to its request.
		return new ApiEngineResult(requestID, methodName, returnStatusCode, parsedObject);
	}

	protected abstract HttpUriRequest getHttpUriRequest();

	/**
	 * RUNNABLE INTERFACE
	 */
	public void run() {
		// Both handlers run on this thread after the call finishes, and the result handler gets
		// the result before the completion handler is told.
		ApiEngineResult engineResult = runSynchronously();
		if (resultHandler != null) {
			resultHandler.handleResult(engineResult);
		}
		if (completeHandler != null) {
			completeHandler.onRunnableComplete(this);
		}
	}

}
