/*
 * Drives a cold start under Robolectric: the startup screen must start the web content screen and
 * finish, sharing services must become readable through the ProviderPlz content URI, and the
 * dashboard's WebView must load the prints page at host.server's URL with the #/dashboard/
 * fragment.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import com.jalbevia.clientplz.provider.ProviderPlz;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void openingTheAppSyncsServicesAndLoadsTheDashboard() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // next is null when no activity was started, and the line after it then throws
        // NullPointerException instead of failing the assert.
        host.pump();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());

        Uri services = Uri.parse(ProviderPlz.CONTENT_URI + "#services");
        host.await("sharing services synced", () -> {
            Cursor c = host.app.getContentResolver().query(services, null, null, null, null);
            // The cursor is closed in finally on every check, even when getCount throws.
            try {
                return c != null && c.getCount() > 0;
            } finally {
                if (c != null) c.close();
            }
        });

        // Reusing next builds the dashboard from the exact intent the startup screen sent, so its
        // extras reach WebContentActivity as they would in the app.
        WebContentActivity dashboard = Robolectric.buildActivity(WebContentActivity.class, next).setup().get();
        host.pump();
        WebView webView = (WebView) dashboard.findViewById(R.id.WebContentWebView);
        // getLastLoadedUrl gives only the latest load, so an earlier load of some other page does
        // not fail this check.
        assertEquals(host.server.url() + "/minline/rangefinder/prints#/dashboard/", shadowOf(webView).getLastLoadedUrl());
    }
}
