/*
 * Starts the app the way a launcher intent would, against AppHost's server, and prints what the
 * first screens show instead of asserting. StartupActivity is set up and pumped so it can start
 * its next screen. That intent then opens the dashboard, whose loaded URL and title-bar buttons
 * are reported.
 */
package com.jalbevia.rangefinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (not a unit test; run with `mvn -q test -Dtest=AppLauncher`): the server stand-in on
 * 127.0.0.1, the launcher screen, then the dashboard it opens, and prints what the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        System.out.println("API server stand-in at " + host.server.url());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets StartupActivity's queued work and any services it started run before its next
        // screen is read.
        host.pump();
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("StartupActivity finishing=" + startup.isFinishing() + ", opened " + next.getComponent().getShortClassName());
        WebContentActivity dashboard = Robolectric.buildActivity(WebContentActivity.class, next).setup().get();
        // Lets the dashboard's queued work run before its WebView and buttons are read.
        host.pump();
        WebView webView = (WebView) dashboard.findViewById(R.id.WebContentWebView);
        System.out.println("On screen: " + dashboard.getLocalClassName() + " \"" + dashboard.getTitle() + "\"");
        // The URL most recently loaded into the dashboard's WebView.
        System.out.println("  URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("  title bar: nav button " + state(dashboard.findViewById(R.id.TitleBarNavButton))
                + ", camera button " + state(dashboard.findViewById(R.id.TitleBarCameraButton)));
        // Destroys the service and stops the server.
        host.stop();
    }

    /**
     * Names the view's visibility and adds the flags that apply. An enabled, visible button with
     * an animation attached reads "visible, spinning", while a hidden, disabled one reads "gone,
     * disabled".
     */
    private static String state(View v) {
        String shown = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        return shown + (v.isEnabled() ? "" : ", disabled") + (v.getAnimation() != null ? ", spinning" : "");
    }
}
