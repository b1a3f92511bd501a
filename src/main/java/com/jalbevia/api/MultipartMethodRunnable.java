/*
 * Builds a multipart POST for one API method, adding each ContentBody argument as a part named by
 * its key.
 */
package com.jalbevia.api;

import com.jalbevia.api.auth.AuthCredentials;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class MultipartMethodRunnable extends MethodRunnable {

	private HashMap<String, ContentBody> args;

	public MultipartMethodRunnable(long requestID,
								   ApiSpec apiSpec, 
								   String methodName,
								   HashMap<String, ContentBody> args,
								   AuthCredentials authCreds,
								   HttpClient httpClient,
								   ApiEngineProgressHandler resultHandler,
								   IRunnableCompleteHandler runnableCompleteHandler) {
		super(requestID, apiSpec, methodName, authCreds, httpClient, resultHandler, runnableCompleteHandler);
		this.args = args;
	}

	@Override
	protected HttpUriRequest getHttpUriRequest() {
		// A null args map still posts an empty multipart body.
		MultipartEntity reqEntity = new MultipartEntity();
		if(this.args != null) {
			// HashMap iteration order decides the order of the parts. A CountingFileBody can be
			// passed as a value, and its upload progress is then reported while the entity is
			// written.
			for(String key : this.args.keySet()) {
				reqEntity.addPart(key, this.args.get(key));
			}
		}
		HttpPost post = new HttpPost(super.getURI());
		post.setEntity(reqEntity);
		return post;
	}

}
