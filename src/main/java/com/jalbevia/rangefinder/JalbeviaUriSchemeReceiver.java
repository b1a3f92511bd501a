/*
 * Turns an incoming jalbevia: URI into app intents and then closes itself without showing any UI.
 * When the scheme matches, the text after the scheme goes to two places: StartupActivity receives
 * it as the EXTRA_JALBEVIA_URL extra, and a broadcast with action INTENT_REQUEST_SHOW_URL carries
 * it too.
 */
package com.jalbevia.rangefinder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Only purpose in life is to catch and translate jalbevia:// URIs into android
 * intents
 */
public class JalbeviaUriSchemeReceiver extends Activity {

	public static final String	INTENT_REQUEST_SHOW_URL	= "com.jalbevia.rangefinder.JalbeviaUriSchemeReceiver";
	public static final String	EXTRA_JALBEVIA_URL		= "com.jalbevia.rangefinder.url";

    public static final String DATA_SCHEME = "jalbevia";

	public JalbeviaUriSchemeReceiver() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = null;
		// getScheme() may return null, so equals is called on the constant rather than on the
		// scheme.
		if (JalbeviaUriSchemeReceiver.DATA_SCHEME.equals(getIntent().getScheme())) {
			Uri data = getIntent().getData();
			String dataString = data.toString();
			url = dataString.substring("jalbevia:".length()).replaceFirst("^//", ""); // strip the jalbevia: (or jalbevia://) prefix
		}
		
		if (url != null) {
			Intent plzIntent = new Intent(this, StartupActivity.class);
			plzIntent.setAction(Intent.ACTION_MAIN);
			plzIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			plzIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			plzIntent.putExtra(JalbeviaUriSchemeReceiver.EXTRA_JALBEVIA_URL, url);
			startActivity(plzIntent);

			Intent requestShowUrlIntent = new Intent(JalbeviaUriSchemeReceiver.INTENT_REQUEST_SHOW_URL);
			requestShowUrlIntent.putExtra(JalbeviaUriSchemeReceiver.EXTRA_JALBEVIA_URL, url);
			sendBroadcast(requestShowUrlIntent);
		}

		// Runs on every path, including a non-matching scheme, so this activity never stays on
		// screen.
		finish();
	}

}
