/*
 * Describes one remote API endpoint: scheme, host, port and base path, plus the AuthModule and
 * DecoderRing used with it.
 */
package com.jalbevia.api;

import com.jalbevia.api.auth.AuthModule;
import com.jalbevia.api.decoderrings.DecoderRing;

public class ApiSpec {

	public String scheme;
	public String host;
	public int port;
	public String path;
	public AuthModule authModule;
	public DecoderRing decoderRing;
	
	public ApiSpec(String scheme, String host, int port, String path, AuthModule authModule, DecoderRing decoderRing) {
		super();
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
		this.authModule = authModule;
		this.decoderRing = decoderRing;
	}
	
	/**
	 * Joins with a single slash and no checks: path "/v1" and method "login" give "/v1/login",
	 * while "/v1/" gives "/v1//login".
	 */
	public String getPathForMethod(String methodName) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(path);
		sb.append("/");
		sb.append(methodName);
		return sb.toString();
	}
}
