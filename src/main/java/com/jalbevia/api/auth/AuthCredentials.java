/*
 * Holds an access token and an optional secret for the auth modules. The one-argument constructor
 * accepts any token, while the two-argument one rejects null or empty values for both.
 */
package com.jalbevia.api.auth;

public class AuthCredentials
{
	public String token;
	public String tokenSecret;
    
	public AuthCredentials(String token)
	{
		this.token = token;
	}
	
    public AuthCredentials(String token, String tokenSecret)
    {
        if(token == null || "".equals(token))
        {
            throw new IllegalArgumentException("token cannot be null or empty");
        }
        
        if(tokenSecret == null || "".equals(tokenSecret))
        {
            throw new IllegalArgumentException("tokenSecret cannot be null or empty");
        }
        
        this.token = token;        
        this.tokenSecret = tokenSecret;
    }
}
