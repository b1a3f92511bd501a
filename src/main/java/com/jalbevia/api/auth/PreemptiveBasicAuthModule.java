/*
 * Adds an HTTP Basic header built from token and tokenSecret joined by a colon, encoded as UTF-8
 * and then Base64.
 */
package com.jalbevia.api.auth;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpRequest;

public class PreemptiveBasicAuthModule implements AuthModule
{
	public void authorizeRequest(final HttpRequest httpRequest, final AuthCredentials authCreds)
	{
		try
		{
		    String authString = authCreds.token + ":" + authCreds.tokenSecret;
	        String encodedAuthString = new String(Base64.encodeBase64(authString.getBytes("UTF-8")));
	        
	        // addHeader appends rather than replaces, so calling this twice leaves two
	        // Authorization headers.
	        httpRequest.addHeader("Authorization", "basic " + encodedAuthString);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
