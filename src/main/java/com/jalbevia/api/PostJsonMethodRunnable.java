/*
 * Builds a POST for one API method whose body is the given JSON object serialised as UTF-8 text.
 */
package com.jalbevia.api;

import com.jalbevia.api.auth.AuthCredentials;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class PostJsonMethodRunnable extends MethodRunnable {

	private JSONObject json;

	public PostJsonMethodRunnable(long requestID,
								  ApiSpec apiSpec, 
								  String methodName,
								  JSONObject jsonObject,
								  AuthCredentials authCreds,
								  HttpClient httpClient,
								  ApiEngineProgressHandler resultHandler,
								  IRunnableCompleteHandler runnableCompleteHandler) {
		super(requestID, apiSpec, methodName, authCreds, httpClient, resultHandler, runnableCompleteHandler);
		this.json = jsonObject;
	}

	@Override
	protected HttpUriRequest getHttpUriRequest() {
		HttpPost post = new HttpPost(super.getURI());
		try {
			// A null JSON object sends a POST with no body.
			if(this.json != null) {

				StringEntity postEntity = new StringEntity(this.json.toString(), "UTF-8");
				// Replaces the content type StringEntity sets, so the server sees a JSON media
				// type with its charset.
				postEntity.setContentType("text/json; charset=UTF-8");
				post.setEntity(postEntity);
			}
		} catch (Exception e) {
			// If building the entity fails, the post is returned without a body and the call goes
			// ahead.
			e.printStackTrace();
		}
		return post;
	}

}
