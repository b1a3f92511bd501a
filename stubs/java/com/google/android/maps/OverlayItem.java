package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps add-on's OverlayItem: one marked point of an ItemizedOverlay.
 */
public class OverlayItem {
	private final GeoPoint point;
	Drawable marker;

	/**
	 * Title and snippet are dropped; the Maps add-on keeps them for getTitle and getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
