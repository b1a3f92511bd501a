/*
 * Waits for the service connection, tells the service the app was opened, then replaces itself
 * with WebContentActivity on the dashboard path. It passes along notification or link extras from
 * its own launch intent.
 */
package com.jalbevia.rangefinder;

import android.content.Intent;
import android.util.Log;

public class StartupActivity extends ActivityPlz
{
	@Override
	protected void onServicePlzConnected()
	{
	    Log.d("StartupActivity", "onServicePlzConnected");
	    try {
	    	// A failure here is only logged; the dashboard opens either way.
	    	servicePlz.onAppOpened();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
	    forwardToDashboard();
	}

	private void forwardToDashboard()
	{
        Intent i = new Intent(this, WebContentActivity.class);
        i.putExtra("webcontentactivity.pqf", WebContentActivity.getDashboardPath());
        Intent intent = this.getIntent();
        if(intent != null)
        {
            // The notification id and address are forwarded only as a pair, and the url extra is
            // used only when that pair is absent.
            if(intent.hasExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID") && intent.hasExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL"))
            {
                int id = intent.getIntExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID", 0);
                String url = intent.getStringExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL");
                i.putExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_ID", id);
                i.putExtra("com.jalbevia.rangefinder.EXTRA_NOTIFICATION_URL", url);
            }
            else if(intent.hasExtra("com.jalbevia.rangefinder.url"))
            {
                i.putExtra("com.jalbevia.rangefinder.url", intent.getStringExtra("com.jalbevia.rangefinder.url"));
            }
        }

        startActivity(i);
        // Finishing keeps this activity out of the back stack behind the dashboard.
        finish();
	}

}
