package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps add-on's Overlay: something a MapView draws over the map and
 * offers touches to.
 */
public abstract class Overlay {

	public Overlay() {
	}

	/** Called twice per frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay handled the event. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}
}
