package com.aviary.android.feather.library.moa;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Aviary library's Moa filter engine, which has no filters: applying an action
 * list gives an ARGB_8888 copy of the input, scaled to the list's image size.
 */
public class Moa {
	private static final String TAG = "Moa";

	public static void init(String appName) {
		Log.d(TAG, "init " + appName);
	}

	public static void applyActions(String actionList, Bitmap in, Result out) throws JSONException {
		JSONObject list = new JSONObject(actionList);
		Log.d(TAG, "applyActions " + list.getJSONArray("actions"));
		out.bitmap = Bitmap.createScaledBitmap(in, list.getInt("width"), list.getInt("height"), true).copy(Bitmap.Config.ARGB_8888, true);
	}

	public static class Result {
		public Bitmap bitmap;
	}
}
