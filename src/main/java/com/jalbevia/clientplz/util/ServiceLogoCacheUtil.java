/*
 * Caches service logos as raw image bytes in private app files named servicelogo_ plus the type
 * name, and decodes them back into bitmaps. getLogo returns null when no such file exists or its
 * bytes do not decode.
 */
package com.jalbevia.clientplz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ServiceLogoCacheUtil {

	/**
	 * Marking decoded logos as extra-high density makes drawing scale them as images meant for
	 * that screen density.
	 */
	private static final int LOGO_DENSITY = DisplayMetrics.DENSITY_XHIGH;
	private static final String LOGO_PREFIX
		= "servicelogo_";
	
	public static void saveLogo(Context context, byte[] imageBytes, String typeName) throws IOException {
		String filename = LOGO_PREFIX + typeName;
		FileOutputStream fos = context.openFileOutput(
				filename, Context.MODE_PRIVATE);
		
		try {
			fos.write(imageBytes);
		} finally {
			fos.close();
		}
	}
	
	public static Bitmap getLogo(Context context, String typeName) throws IOException {
		Bitmap logoBitmap = null;
		String filename = LOGO_PREFIX + typeName;
		File filesDir = context.getFilesDir();
		// Listing the files directory first avoids the FileNotFoundException that openFileInput
		// would throw for a logo never saved.
		List<String> fileNames = Arrays.asList(filesDir.list());
		boolean hasFile = fileNames.contains(filename);
		if (hasFile) {
			FileInputStream fis = context.openFileInput(filename);
			logoBitmap = BitmapFactory.decodeStream(fis);
			// TODO: Get DisplayMetrics instance and modulate bitmap density appropriately. 
			if (logoBitmap != null) logoBitmap.setDensity(LOGO_DENSITY);
			fis.close();
		}
		return logoBitmap;
	}
}
