package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on's Projection: maps GeoPoints to a MapView's pixels.
 */
public interface Projection {

	/** Returns the pixel of the point in the map view, in out, or in a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	float metersToEquatorPixels(float meters);
}
