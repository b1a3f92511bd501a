/*
 * Saves a JSONObject as UTF-8 text in a file in the app's private files directory and reads it
 * back. Both methods swallow the exceptions they catch: writeJSON then simply returns, and
 * readJSON returns null. Callers must treat null as a missing, unreadable or malformed file.
 */
package com.jalbevia.clientplz.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	private static final String UTF8_ENC = "UTF-8";
	
	public static void writeJSON(JSONObject json, Context ctx, String filename) {
		// We're going to write the JSON string to the app's private files directory.
		// TODO: Find out if this should be a MODE_PRIVATE or a MODE_WORLD_READABLE/WRITEABLE.
		try {
			// MODE_PRIVATE replaces any earlier content of the file rather than appending.
			FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				String wr = json.toString();
				if (wr != null) fos.write(wr.getBytes(UTF8_ENC));
			} finally {
				fos.close();
			}
			
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {					
		}
	}
	
	public static JSONObject readJSON(Context ctx, String filename) {
		JSONObject json = null;
		
		try {
			FileInputStream fis = ctx.openFileInput(filename);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1000];
			int br = -1;
			try {
				// Copies the file in 1000-byte chunks into memory until read reports the end, so
				// the whole text is decoded at once and multi-byte characters split across chunks
				// stay intact.
				while ((br = fis.read(buf)) > 0) {
					bos.write(buf, 0, br);
				}
			} finally {
				fis.close();
			}
			
			String in = bos.toString(UTF8_ENC);
			if (in != null) json = new JSONObject(in);
			
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		
		return json;
	}
}
