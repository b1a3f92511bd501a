package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on's MapActivity: the base of screens that host a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
