/*
 * Pairs a filter's stored name with its filter string and passes both between components as a
 * Parcelable. A static table maps known English filter names to string resources. getName returns
 * a translated label when the name is listed and the stored name otherwise, while toString always
 * returns the stored name.
 */
package com.jalbevia.clientplz.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalbevia.clientplz.R;

import java.util.HashMap;
import java.util.Map;

public class FilterData implements Parcelable {
    private String name;
	/**
	 * Carried unchanged through the parcel; this class never inspects it.
	 */
	public String filterString;
	private static final Map<String, Integer> name_id_map;
	static {
		// Keys must match stored names exactly, including case and the (no border) suffix; an
		// unlisted name is shown as stored.
		name_id_map = new HashMap<String, Integer>();
		name_id_map.put("Original Image", R.string.filter_name_original_image);
		name_id_map.put("Russian Toy Camera", R.string.filter_name_russian_toy_camera);
		name_id_map.put("The 70s", R.string.filter_name_the_70s);
		name_id_map.put("Little Plastic Lens", R.string.filter_name_little_plastic_lens);
		name_id_map.put("Cross Process", R.string.filter_name_cross_process);
		name_id_map.put("High Contrast Monochrome", R.string.filter_name_high_contrast_monochrome);
		name_id_map.put("C-41", R.string.filter_name_c41);
		name_id_map.put("Redscale", R.string.filter_name_redscale);
		name_id_map.put("Instant Film", R.string.filter_name_instant_film);
		name_id_map.put("Enhanced Definition", R.string.filter_name_enhanced_definition);
		name_id_map.put("Russian Toy Camera (no border)", R.string.filter_name_russian_toy_camera_nb);
		name_id_map.put("The 70s (no border)", R.string.filter_name_the_70s_nb);
		name_id_map.put("Little Plastic Lens (no border)", R.string.filter_name_little_plastic_lens_nb);
		name_id_map.put("Cross Process (no border)", R.string.filter_name_cross_process_nb);
		name_id_map.put("High Contrast Monochrome (no border)", R.string.filter_name_high_contrast_monochrome_nb);
		name_id_map.put("C-41 (no border)", R.string.filter_name_c41_nb);
		name_id_map.put("Redscale (no border)", R.string.filter_name_redscale_nb);
		name_id_map.put("Instant Film (no border)", R.string.filter_name_instant_film_nb);
	}
	
	public FilterData(Parcel parcel) {
	    this.name = parcel.readString();
	    this.filterString = parcel.readString();
	}
	
	public FilterData(String name, String filterString) {
		this.name = name;
		this.filterString = filterString;
	}

	private int getStringID(String name_string) {
		int string_id = -1;
		try {
			// An unknown or null name makes get return null, and unboxing that null throws; the
			// catch turns this into -1.
			string_id = name_id_map.get(name_string).intValue();
		} catch (Exception e) {
			string_id = -1;
		}
		return string_id;
	}
	
	public String getName(Resources resources) {
		int string_id = getStringID(this.name);
		String string_name;
		// Android resource IDs are positive, so -1 reliably means no translation: The 70s resolves
		// to its resource, while an unlisted name is returned as it is.
		if(string_id < 0)
			string_name = this.name;
		else
			string_name = resources.getString(string_id);
		return string_name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the Parcel constructor reads them.
		dest.writeString(this.name);
		dest.writeString(this.filterString);
	}

	public static final Parcelable.Creator<FilterData> CREATOR
	= new Parcelable.Creator<FilterData>() {
		
		@Override
		public FilterData createFromParcel(Parcel in) {
			return new FilterData(in);
		}

		@Override
		public FilterData[] newArray(int size) {
			return new FilterData[size];
		}
	};
}
