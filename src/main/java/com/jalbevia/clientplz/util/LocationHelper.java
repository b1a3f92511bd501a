/*
 * Binary-searches for the map span, in microdegrees, that covers a given ground distance in metres
 * from a point, with one method for latitude and one for longitude. Each call measures, with
 * Location.distanceBetween, the distance to a point offset by the middle of lowE6 to highE6, then
 * recurses into the half that holds the target.
 */
package com.jalbevia.clientplz.util;

import android.location.Location;

public class LocationHelper {

	private static String TAG = "LocationHelper";
	private static double oneE6 = 1.0e6;
	
	/**
	 * Returns twice the found offset, the full span centred on the point. Example: distance 1000
	 * m, range 0 to 20000, tolerance 50: offset 10000, 0.01 degree, is about 1112 m, too far, so
	 * the search goes on over 0 to 9999.
	 */
	public static int getLatSpanForDistanceFromLatLong(
			double distance, int latE6, int lonE6,
			int lowE6, int highE6, float tolerance) {
		
		// No offset came within tolerance, so the final lower bound is doubled and returned.
		if (highE6 < lowE6) {
			return lowE6 * 2;
		}
		
		int middleE6 = lowE6 + (highE6 - lowE6) / 2;

		float latDiff[] = new float[1];
		Location.distanceBetween((double)latE6 / oneE6, (double)lonE6 / oneE6, 
				(double)(latE6 + middleE6) / oneE6, (double)lonE6 / oneE6, latDiff);

		if (Math.abs(distance - (double) latDiff[0]) < tolerance) {
			return middleE6 * 2;
		}

		if (latDiff[0] < distance) {
			return getLatSpanForDistanceFromLatLong(distance, latE6, lonE6, middleE6 + 1, highE6, tolerance);
		} else {
			return getLatSpanForDistanceFromLatLong(distance, latE6, lonE6, lowE6, middleE6 - 1, tolerance);
		}
	}
	
	public static int getLonSpanForDistanceFromLatLong(
			double distance, int latE6, int lonE6,
			int lowE6, int highE6, float tolerance) {
		
		if (highE6 < lowE6) {
			return lowE6 * 2;
		}
		
		int middleE6 = lowE6 + (highE6 - lowE6) / 2;

		float lonDiff[] = new float[1];
		// Only the longitude moves, so the result depends on latE6: the same distance needs a
		// wider span nearer the poles.
		Location.distanceBetween((double)latE6 / oneE6, (double)lonE6 / oneE6, 
				(double)latE6 / oneE6, (double)(lonE6 + middleE6) / oneE6, lonDiff);

		if (Math.abs(distance - (double) lonDiff[0]) < tolerance) {
			return middleE6 * 2;
		}

		if (lonDiff[0] < distance) {
			return getLonSpanForDistanceFromLatLong(distance, latE6, lonE6, middleE6 + 1, highE6, tolerance);
		} else {
			return getLonSpanForDistanceFromLatLong(distance, latE6, lonE6, lowE6, middleE6 - 1, tolerance);
		}
	}
}
