/*
 * Builds a form-encoded POST for one API method from string arguments.
 */
package com.jalbevia.api;

import com.jalbevia.api.auth.AuthCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class PostMethodRunnable extends MethodRunnable {

	private HashMap<String, String> args;

	public PostMethodRunnable(long requestID,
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

	@Override
	protected HttpUriRequest getHttpUriRequest() {
		HttpPost post = new HttpPost(super.getURI());
		try {
			ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			// A null args map still sets an empty form entity, so the request carries a
			// zero-length body.
			if(this.args != null) {
				for(Map.Entry<String, String> arg : this.args.entrySet()) {
					postParams.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
				}
			}
			// UrlEncodedFormEntity sets the application/x-www-form-urlencoded content type. For
			// example, {a="1", b="x y"} encodes as "a=1&b=x+y", ordered by HashMap iteration.
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		} catch (Exception e) {
			// On failure the post is returned without an entity, and the call still goes ahead.
			e.printStackTrace();
		}
		return post;
	}

}
