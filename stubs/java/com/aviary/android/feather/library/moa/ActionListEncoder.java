package com.aviary.android.feather.library.moa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Aviary library's ActionListEncoder: encodes actions and the image size as
 * the JSON that Moa.applyActions takes.
 */
public class ActionListEncoder {
	public final Metadata metadata = new Metadata();
	private final JSONArray actions = new JSONArray();

	public void addAction(Action action) {
		actions.put(action.getType());
	}

	public String encode() throws JSONException {
		return new JSONObject().put("width", metadata.width).put("height", metadata.height).put("actions", actions).toString();
	}

	public static class Metadata {
		int width;
		int height;

		public void setImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
