/*
 * Binds place rows from a cursor and adds a distance to each details line. The distance is
 * measured from the adapter's location when one is set and the row has a latitude; otherwise it is
 * read from the stored distance column. Changing the location or the marked row through the
 * setters rebinds the visible rows.
 */
package com.jalbevia.rangefinder.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jalbevia.rangefinder.R;

/**
 * Place list rows: a marker image shown only on markedPosition, and a details line built from the
 * cross street and the distance.
 */
public class PlaceCursorAdapter extends SimpleCursorAdapter {
	
	private Location location = null;
	/**
	 * INVALID_POSITION means no row shows the marker image.
	 */
	private int markedPosition = AdapterView.INVALID_POSITION;
	
    public PlaceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.PlaceListItemImageView);
		// Compares the cursor's row position, so markedPosition uses the same zero-based positions
		// as the list.
		imageView.setVisibility((cursor.getPosition() == markedPosition) ? View.VISIBLE : View.GONE);
		
		TextView detailsView = (TextView) view.findViewById(R.id.PlaceListItemDetailsTextView);
		if (detailsView != null) {
			int streetIndex = cursor.getColumnIndex("place_crossstreet");
			int distanceIndex = cursor.getColumnIndex("place_distance");
			int latitudeIndex = cursor.getColumnIndex("place_latitude");
			int longitudeIndex = cursor.getColumnIndex("place_longitude");
			
			int distance = -1;
			// A set location and a non-null latitude win over the stored distance; -1 means
			// neither was available.
			if ((location != null) && !cursor.isNull(latitudeIndex)) {
				double latitude = cursor.getDouble(latitudeIndex);
				double longitude = cursor.getDouble(longitudeIndex);
				float[] d = new float[1];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), 
										latitude, longitude, d);
				// distanceBetween writes meters into d[0]; for example, 120.6 rounds to 121.
				distance = Math.round(d[0]);
			} else if (!cursor.isNull(distanceIndex)) {
				distance = cursor.getInt(distanceIndex);
			}
			
			String detailsText = "";
			// Only a positive distance is shown, so 0 and -1 both leave just the street; for
			// example, street "Main St" with distance 121 gives "Main St (121 meters)".
			if (!cursor.isNull(streetIndex) && (distance > 0)) {
				detailsText = String.format("%s (%d meters)", cursor.getString(streetIndex), distance);
			} else if (!cursor.isNull(streetIndex)) {
				detailsText = cursor.getString(streetIndex);
			} else if (distance > 0) {
				detailsText = String.format("(%d meters)", distance);
			}
			detailsView.setText(detailsText);
		}
	}
	
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		// A different instance, null included, rebinds; passing the same instance again does
		// nothing.
		if ((this.location != location) || 
				((this.location != null) && !this.location.equals(location))) {
			this.location = location;
			this.notifyDataSetChanged();
		}
	}

	public int getMarkedPosition() {
		return markedPosition;
	}

	public void setMarkedPosition(int markedPosition) {
		// Rebinds only on a real change, since the marker is drawn in bindView.
		if (this.markedPosition != markedPosition) {
			this.markedPosition = markedPosition;
			this.notifyDataSetChanged();
		}
	}

}
