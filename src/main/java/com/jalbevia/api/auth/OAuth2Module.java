/*
 * Obtains an OAuth2 token through a password grant and puts it on later requests.
 * getAuthenticatedCredentials posts the user's name and password, plus the client key and secret,
 * as a form to the token URL. It reads the JSON reply and wraps its oauth_token in an
 * AuthCredentials. authorizeRequest then sets the Authorization header from those credentials. The
 * caller supplies the HttpClient, which is used for the token call.
 */
package com.jalbevia.api.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OAuth2Module implements AuthModule
{
	private String consumerKey;
    private String consumerSecret;

    private String accessTokenUrl;
    
    private HttpClient httpClient;
    
    public OAuth2Module(String consumerKey, String consumerSecret, String accessTokenUrl, HttpClient httpClient)
    {
    	this.consumerKey = consumerKey;
    	this.consumerSecret = consumerSecret;
    	this.accessTokenUrl = accessTokenUrl;
    	this.httpClient = httpClient;
    }
    
    /**
     * Returns null instead of throwing on any failure. A 401 reply, a missing oauth_token,
     * unparseable JSON or an I/O error all land in the outer catch, which prints the stack trace.
     */
    public AuthCredentials getAuthenticatedCredentials(String username, String password)
    {
    	AuthCredentials authCreds = null;
    	
    	try
        {
    	    HttpPost httpPost = new HttpPost(accessTokenUrl);
    		
    		List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
    		
    		postParams.add(new BasicNameValuePair("grant_type", "password"));
    		postParams.add(new BasicNameValuePair("username", username));
    		postParams.add(new BasicNameValuePair("password", password));
    		postParams.add(new BasicNameValuePair("client_id", consumerKey));
    		postParams.add(new BasicNameValuePair("client_secret", consumerSecret));
    		
    		// Form fields are URL-encoded as UTF-8, so a password such as a&b is sent as a%26b.
    		httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
    		
    		// With null credentials no Authorization header is set, so the client key and secret
    		// travel only in the form body.
    		authorizeRequest(httpPost, null);
    		HttpResponse httpResponse = null;
    		String resultString = "";
    		
    		try
    		{
    		    httpResponse = httpClient.execute(httpPost);
    		    
    		    int responseCode = httpResponse.getStatusLine().getStatusCode();
    		    if(responseCode == 401)
    		    {
    		        throw new Exception();
    		    }
    		    
    		    InputStream is = httpResponse.getEntity().getContent();
    		    
    		    BufferedReader r = new BufferedReader(new InputStreamReader(is));
    		    StringBuilder resultBuilder = new StringBuilder();
    		    
    		    String line;
    		    
    		    // readLine drops line breaks, so the reply is joined into a single string, which
    		    // JSON parsing does not need them for.
    		    while((line = r.readLine()) != null)
    		    {
    		        resultBuilder.append(line);
    		    }

    		    resultString = resultBuilder.toString();

    		    JSONObject jsonResult = new JSONObject(resultString);

    		    if(jsonResult.has("oauth_token"))
    		    {
    		        String token = jsonResult.getString("oauth_token");
    		        authCreds = new AuthCredentials(token);
    		    }
    		    else
    		    {
    		        throw new Exception();
    		    }        		    
    	    }
    	    finally
    		{
    	        // Consuming the entity releases the connection whether parsing succeeded or threw.
    	        // httpResponse is still null if execute itself failed.
    	        if(httpResponse != null)
    	        {
    	            HttpEntity entity = httpResponse.getEntity();
    	            if(entity != null)
    	            {
    	                try
    	                {
    	                    entity.consumeContent();
                        }
    	                catch(IOException e)
                        {
    	                    e.printStackTrace();
                        }
    	                
    	            }
    	        }
    		}
        }
    	catch(Exception e)
        {
    		e.printStackTrace();
        }
    	
    	return authCreds;
    }
    
	public void authorizeRequest(HttpRequest httpRequest, AuthCredentials authCreds)
	{
	    // Leaves the request untouched when the credentials or their token are null.
	    if(authCreds != null && authCreds.token != null)
	    {
            httpRequest.setHeader("Authorization", "OAuth2 " + authCreds.token);
	    }
	}
}
