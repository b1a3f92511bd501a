package com.jalbevia.rangefinder;

import static com.jalbevia.rangefinder.DashboardTest.command;
import static com.jalbevia.rangefinder.DashboardTest.page;
import static com.jalbevia.rangefinder.DashboardTest.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ways into the app besides the launcher: the camera button and jalbevia:// links. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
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
    public void cameraButtonOpensTheAppOnlyWhenTheSettingIsOn() {
        // With the "camera_button" preference unset, the broadcast starts nothing.
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
        host.pump();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // commit() writes the preference synchronously, so the next broadcast already sees it on.
        PrefsPlz.getSharedPrefs(host.app).edit().putBoolean("camera_button", true).commit();
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
        host.pump();
        Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void jalbeviaLinksOpenTheDashboardOnTheirContent() {
        String showPic = script("JALBEVIA.tunnel.showContent(unescape(\"pic%2F42\"))", "showContentCallback");
        WebContentActivity running = DashboardTest.open(host, DashboardTest.dashboardIntent(host.app));
        command(host, running, "registerForAuthUpdates", "{}");

        JalbeviaUriSchemeReceiver link = Robolectric.buildActivity(JalbeviaUriSchemeReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jalbevia://pic/42"))).create().get();
        assertTrue(link.isFinishing());
        host.pump();
        // A dashboard that is already running gets the showContent script once queued work is
        // pumped.
        assertEquals(showPic, page(running).last());

        Intent launch = shadowOf(link).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        host.pump();
        // The link also starts StartupActivity, which in turn opens a dashboard from its own
        // intent; that new dashboard is opened with the PageView factory so its loads can be
        // searched.
        WebContentActivity opened = DashboardTest.open(host, shadowOf(startup).getNextStartedActivity());
        command(host, opened, "registerForAuthUpdates", "{}");
        // contains rather than last, since the new dashboard loads other things around the
        // showContent script.
        assertTrue(page(opened).loads.contains(showPic));
    }
}
