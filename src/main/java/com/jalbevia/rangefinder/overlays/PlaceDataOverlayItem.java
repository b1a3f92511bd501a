package com.jalbevia.rangefinder.overlays;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.jalbevia.clientplz.data.PlaceData;

/**
 * Turns PlaceData into an OverlayItem to be placed on the Google Map, as used
 * by the {@link ItemizedPlaceOverlay} class.
 * 
 */
public class PlaceDataOverlayItem extends OverlayItem {

	public PlaceDataOverlayItem(PlaceData placeData) {
		// Degrees become rounded microdegrees, e.g. 51.5074 becomes 51507400. The snippet is null.
		super(new GeoPoint((int) Math.round(placeData.latitude * 1E06),
				(int) Math.round(placeData.longitude * 1E06)),
				placeData.name,
				null);
	}
}
