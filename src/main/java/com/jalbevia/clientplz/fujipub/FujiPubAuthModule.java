/*
 * Adds the API key to each outgoing HTTP request as an Authorization header of the form
 * "ApiKey=<key>", serving as the ApiSpec's AuthModule.
 */
package com.jalbevia.clientplz.fujipub;

import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.api.auth.AuthModule;

import org.apache.http.HttpRequest;

public class FujiPubAuthModule implements AuthModule {

    private String apiKey;
    
    public FujiPubAuthModule(String theApiKey) {
        apiKey = theApiKey;
    }
    
    @Override
    public void authorizeRequest(HttpRequest request, AuthCredentials authCredentials) {
        try {
            // simply add the app's FujiPub API key
            request.addHeader("Authorization", "ApiKey="+apiKey);
        }
        catch( Exception e ) {
            // If adding the header throws, the error is printed and the request goes on without
            // the header.
            e.printStackTrace();
        }
    }
    
}
