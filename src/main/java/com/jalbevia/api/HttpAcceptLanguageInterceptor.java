/*
 * Adds an Accept-Language header, built from the JVM's default locale, to each request that
 * doesn't already carry one.
 */
package com.jalbevia.api;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class HttpAcceptLanguageInterceptor implements HttpRequestInterceptor {

	private static final String ACCEPT_HEADER = "Accept-Language";

	public void process(final HttpRequest req, final HttpContext context) throws HttpException, IOException {
		if(!req.containsHeader(ACCEPT_HEADER)) {
			req.addHeader(ACCEPT_HEADER, getAcceptLanguageCode());
		}
	}

	/**
	 * The default locale is read on every call, so a later locale change applies to later
	 * requests. Language "en" with country "US" gives "en-US", and an empty country gives just
	 * "en".
	 */
	private static String getAcceptLanguageCode() {
		Locale locale = Locale.getDefault();
		String languageCode = locale.getLanguage();
		String countryCode = locale.getCountry();
		
		String acceptLanguageCode = languageCode;
		if(countryCode.length() > 0) {
			acceptLanguageCode += "-" + countryCode;
		}

		return acceptLanguageCode;
	}
}
