/*
 * Builds an HTTP GET for one API method and puts the string arguments into the URL query;
 * MethodRunnable's shared flow then executes it.
 */
package com.jalbevia.api;

import com.jalbevia.api.auth.AuthCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GetMethodRunnable extends MethodRunnable {

	private HashMap<String, String> args;

	public GetMethodRunnable(long requestID,
							 ApiSpec apiSpec, 
							 String methodName, 
							 HashMap<String, String> args,
							 AuthCredentials authCreds,
							 HttpClient httpClient,
							 ApiEngineProgressHandler resultHandler,
							 IRunnableCompleteHandler runnableCompleteHandler) {
		super(requestID, apiSpec, methodName, authCreds, httpClient, resultHandler, runnableCompleteHandler);
		this.args = args;
	}

	protected HttpUriRequest getHttpUriRequest() {
		String query = null;
		// With null or empty args the query stays null, and the URI gets no query part.
		if(this.args != null && this.args.size() > 0) {
			ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
			for(Map.Entry<String, String> arg : this.args.entrySet()) {
				getParams.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
			}
			// Pairs are form-encoded as UTF-8 and joined with '&', so {q="a b"} becomes "q=a+b".
			// HashMap iteration order decides the order of the parameters.
			query = URLEncodedUtils.format(getParams, "utf-8");
		}
		return new HttpGet(super.getURI(query));
	}

}
