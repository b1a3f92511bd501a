package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's MapView: a Mercator map of 256-pixel tiles around a
 * centre and zoom level. It draws no tiles, only its overlays, and offers touches to them.
 */
public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;

	public enum ReticleDrawMode { DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER }

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize(zoom);
			out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * world + getWidth() / 2.0);
			out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * world + getHeight() / 2.0);
			return out;
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize(zoom));
		}
	};

	/**
	 * The apiKey is ignored, and this is a plain View; the Maps add-on's MapView is a ViewGroup
	 * whose key authorizes its tile downloads.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	static double worldSize(int zoom) {
		return Math.scalb(256.0, zoom);
	}

	/** Longitude as a fraction of the world's width, from 180 W. */
	static double mercatorX(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360;
	}

	/** Latitude as a fraction of the world's height, from the top. */
	static double mercatorY(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** No reticle is drawn in any mode. */
	public void setReticleDrawMode(ReticleDrawMode mode) {
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt("MapView.latitudeE6", center.getLatitudeE6());
		state.putInt("MapView.longitudeE6", center.getLongitudeE6());
		state.putInt("MapView.zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey("MapView.zoom")) {
			center = new GeoPoint(state.getInt("MapView.latitudeE6"), state.getInt("MapView.longitudeE6"));
			zoom = state.getInt("MapView.zoom");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/** The topmost overlay (the last in the list) is asked first. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		// Untaken touches fall to View's default handling, so the map never pans on a drag as the
		// Maps add-on's MapView does.
		return super.onTouchEvent(e);
	}
}
