/*
 * Draws the device's current location on a map as a drawable dot centred on the fix, with an
 * accuracy circle behind it when the reported accuracy is large enough. The location comes from
 * outside through setLocation, and draw converts it from degrees to a microdegree GeoPoint, then
 * to screen pixels through the map projection. Nothing is drawn until a location is set, and only
 * the non-shadow pass paints.
 */
package com.jalbevia.rangefinder.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CurrentLocationOverlay extends Overlay implements Overlay.Snappable {

	private static final String TAG = "CurrentLocationOverlay";

	private Location location;

	private Drawable locationDrawable;

	public CurrentLocationOverlay(Drawable locationDrawable) {
		super();
		location = null;
		this.locationDrawable = locationDrawable;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (location != null) {
			Projection proj = mapView.getProjection();
			// Degrees are scaled by 1E06 and rounded to int microdegrees, so 51.5074 becomes
			// 51507400.
			GeoPoint gp = new GeoPoint((int) Math.round(location.getLatitude()*1E06),
										(int) Math.round(location.getLongitude()*1E06));

			if (! shadow) {
				Point locPoint = proj.toPixels(gp, null);

				canvas.save();

				//Accuracy
				int dotWidth = locationDrawable.getIntrinsicWidth();
				int dotHeight = locationDrawable.getIntrinsicHeight();
				if (location.hasAccuracy()) {
					float radius = proj.metersToEquatorPixels(location.getAccuracy());
					// only draw the accuracy circle when it is at least twice the dot's width across
					if (radius*2 - dotWidth >= dotWidth) {

						Paint accPaint = new Paint();
						accPaint.setStrokeWidth(2);
						accPaint.setAntiAlias(true);
						accPaint.setColor(Color.argb(200, 0, 136, 206));
						accPaint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(locPoint.x, locPoint.y, radius, accPaint);

						// The circle is filled again in the same colour at lower alpha, so the
						// outline stays stronger than the interior.
						accPaint.setAlpha(100);
						accPaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(locPoint.x, locPoint.y, radius, accPaint);
					}
				}

				// DOT - draw at center of current location
				if (locationDrawable != null) {
					// Subtracting half the size centres the dot, so a 24 px dot at x=100 gets left
					// 88.
					int left = locPoint.x - dotWidth / 2;
					int top = locPoint.y - dotHeight / 2;
					locationDrawable.setBounds(left, top, left + dotWidth, top + dotHeight);
					locationDrawable.draw(canvas);
				}
				//restore the saved canvas state
				canvas.restore();
			}
		}
	}

	/**
	 * Returning false means this overlay never snaps a point to the location.
	 */
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

}
