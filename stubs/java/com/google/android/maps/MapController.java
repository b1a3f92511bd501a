package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Jumps to the point at once; the Maps add-on animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/** Returns the zoom level set, kept within 1 to 21. */
	public int setZoom(int zoom) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/** Zooms in as far as the spans around the centre still fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int lat = mapView.center.getLatitudeE6();
		double spanX = lonSpanE6 / 360E6;
		double spanY = Math.abs(MapView.mercatorY(lat - latSpanE6 / 2) - MapView.mercatorY(lat + latSpanE6 / 2));
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (spanX * MapView.worldSize(zoom) > width || spanY * MapView.worldSize(zoom) > height)) {
			zoom--;
		}
		setZoom(zoom);
	}
}
