package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: an error the sign-in service reports.
 */
public class FacebookError extends RuntimeException {
}
