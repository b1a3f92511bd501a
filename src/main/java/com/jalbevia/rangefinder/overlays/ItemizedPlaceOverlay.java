package com.jalbevia.rangefinder.overlays;

import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.jalbevia.clientplz.data.PlaceData;

/**
 * Shows places on the Google Map.
 * 
 * Similar to {@link ItemizedOverlay}, except that the
 * {@link PlaceDataOverlayItem} items are built from a place cursor.
 * 
 */
public class ItemizedPlaceOverlay extends ItemizedOverlay<PlaceDataOverlayItem> {

	private static String TAG = "ItemizedPlaceOverlay";

	private Drawable defaultMarker;

	private Cursor placeCursor;

	private OnOverlayItemTapListener onTapListener;

	public ItemizedPlaceOverlay(Drawable defaultMarker) {
		super(defaultMarker);
		// The marker is anchored at its bottom center, and hitTest offsets below are measured from
		// that anchor.
		this.defaultMarker = boundCenterBottom(defaultMarker);
		placeCursor = null;
		onTapListener = null;
	}

	/**
	 * Only ACTION_DOWN is acted on. Only a down that taps an item is reported as handled, so the
	 * map still gets its drags and pinches.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		int action = e.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN: // down event
	            Projection proj = mapView.getProjection();
                float x = e.getX();
                float y = e.getY();
				PlaceDataOverlayItem focusItem = getFocus();
				Point pt = new Point();
	            for (int i = 0; i < size(); i++) {
	                PlaceDataOverlayItem item = getItem(i);
	                // The focused item is skipped, so tapping it again does not fire onTap again.
	                if (item != focusItem) {
		                proj.toPixels(item.getPoint(), pt);
	                    // The offset is the tap minus the item's pixel point, e.g. a tap at (105,
	                    // 200) on an item at (100, 210) gives (5, -10).
	                    if (hitTest(item, defaultMarker, Math.round(x-pt.x), Math.round(y-pt.y))) {
		                    setFocus(item);
	        				onTap(i);
	        				// The first hit in index order wins.
	        				return true;
	                    }
	                }
	            }
	            break;
		}
		return false;
	}

	/**
	 * Handles a tap on the item with the given index and notifies the listener.
	 * 
	 * @param index
	 *            Index of the tapped overlay item.
	 * @return always true.
	 */
	protected boolean onTap(int index) {
		Log.d(TAG, "onTap: "+index);
		if (onTapListener != null) {
			onTapListener.onItemizedPlaceOverlayTap(index);
		}
		return true;
	}

	/**
	 * Builds the overlay item for the cursor row at the given position, or
	 * returns null if there is no such row.
	 */
	protected PlaceDataOverlayItem createItem(int i) {

		// Get the cursor reference
		if (placeCursor != null && placeCursor.moveToPosition(i)) {
			PlaceData placeData = new PlaceData(placeCursor);
			PlaceDataOverlayItem item = new PlaceDataOverlayItem(placeData);
			item.setMarker(defaultMarker);
			return item;
		}
		return null;
	}

	/**
	 * Number of places in the cursor; 0 when the cursor is null.
	 */
	public int size() {
		return (placeCursor == null) ? 0 : placeCursor.getCount();
	}

	public Cursor getPlaceCursor() {
		return placeCursor;
	}

	public void setPlaceCursor(Cursor placeCursor) {
		this.placeCursor = placeCursor;
		// populate() must follow the cursor change so the superclass rebuilds its items through
		// size() and createItem().
		populate();
	}

	public OnOverlayItemTapListener getOnTapListener() {
		return onTapListener;
	}

	public void setOnTapListener(OnOverlayItemTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}

	/**
	 * An interface for classes wishing to receive callback events from the
	 * {@link ItemizedPlaceOverlay} class on taps on individual items within the
	 * {@link ItemizedPlaceOverlay}s.
	 */
	public interface OnOverlayItemTapListener {
		public void onItemizedPlaceOverlayTap(int i);
	};
}
