/*
 * Contract for adding authorization to an outgoing HTTP request from given credentials.
 */
package com.jalbevia.api.auth;

import org.apache.http.HttpRequest;

public interface AuthModule
{
    public void authorizeRequest(final HttpRequest httpRequest, final AuthCredentials authCreds);
}
