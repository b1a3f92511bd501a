package com.jalbevia.clientplz.location;

import android.location.Location;

/**
 * Told by LocationTracker each time it has a better fix. isGoodEnough means the fix is recent and
 * accurate enough to use as it is.
 */
public interface CanHazLocation {
	public void onLocationChanged(Location location, boolean isGoodEnough);
}
