package com.appssavvy.sdk.utils;

/**
 * Stand-in for the AppsSavvy ad SDK's ASVAdListener: what an ad manager tells its host.
 */
public interface ASVAdListener {
	void attemptingToFetchAd(String theAsvClientId);

	void adOpened(boolean status);

	void failedToReceiveAd(String status);

	void userClickedThrough(boolean status);

	void userClosedAd(boolean status);
}
