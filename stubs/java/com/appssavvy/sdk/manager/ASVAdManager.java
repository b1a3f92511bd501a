package com.appssavvy.sdk.manager;

import android.app.Activity;
import android.content.Context;

import com.appssavvy.sdk.utils.ASVAdListener;

/**
 * Stand-in for the AppsSavvy ad SDK's ASVAdManager: there is no ad service, so init shows no
 * ad and tells the listener that none was received.
 */
public class ASVAdManager {
	private ASVAdListener listener;

	public ASVAdManager(Context context, Activity activity) {
	}

	public void setAdListener(ASVAdListener listener) {
		this.listener = listener;
	}

	public void init(String jsonConfig) {
		if (listener != null) {
			listener.failedToReceiveAd("no ad");
		}
	}
}
