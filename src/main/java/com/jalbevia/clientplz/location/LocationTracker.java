package com.jalbevia.clientplz.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Listens to the GPS and network providers between enable() and disable() and keeps the best fix.
 * A fix is better when there is none yet, when it is more than two minutes newer, or, when it is
 * not more than two minutes older, when it is more accurate, or newer and as accurate. Only better
 * fixes reach the listener, on the thread that called enable().
 */
public class LocationTracker {

	private static final String TAG = "LocationTracker";

	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;  // ms
	private static final float GOOD_ENOUGH_ACCURACY = 100;  // meters

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager locationManager;
	private CanHazLocation listener;
	private Location lastLocation;

	public LocationTracker(LocationManager locationManager, CanHazLocation listener) {
		this.locationManager = locationManager;
		this.listener = listener;
	}

	/**
	 * Starts with the providers' last known fixes. Calling it again only renews the requests.
	 */
	public void enable() {
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				offer(locationManager.getLastKnownLocation(provider));
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	public void disable() {
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * The best fix so far, or null before the first one.
	 */
	public Location getLastLocation() {
		return lastLocation;
	}

	private void offer(Location location) {
		if (location != null && isBetterLocation(location)) {
			lastLocation = location;
			boolean isGoodEnough = location.getAccuracy() <= GOOD_ENOUGH_ACCURACY
					&& System.currentTimeMillis() - location.getTime() <= SIGNIFICANT_TIME;
			Log.d(TAG, "Better fix from " + location.getProvider() + ", good enough: " + isGoodEnough);
			listener.onLocationChanged(location, isGoodEnough);
		}
	}

	private boolean isBetterLocation(Location location) {
		if (lastLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - lastLocation.getTime();
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		} else if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		float accuracyDelta = location.getAccuracy() - lastLocation.getAccuracy();
		return accuracyDelta < 0 || (accuracyDelta == 0 && timeDelta > 0);
	}

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			offer(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};
}
