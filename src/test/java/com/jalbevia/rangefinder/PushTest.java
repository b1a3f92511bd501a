/*
 * Exercises push messaging under Robolectric: how the push id reaches the test server, the
 * notification a received message raises, and what tapping that notification does. Each test gets
 * a fresh AppHost in setUp and stops it in tearDown, and every check reads the shadowed
 * NotificationManager held in notes. push() delivers a message straight to C2DMReceiver and waits
 * until the notification under NOTE_ID exists, so tests that need a live notification call it
 * first. Work the app does in the background is waited for with host.await polls or drained with
 * host.pump before anything is asserted.
 */
package com.jalbevia.rangefinder;

import static com.jalbevia.rangefinder.DashboardTest.command;
import static com.jalbevia.rangefinder.DashboardTest.page;
import static com.jalbevia.rangefinder.DashboardTest.script;
import static com.jalbevia.rangefinder.DashboardTest.wca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Derived from the same word "like" that message() puts in push_type; push() and the
     * assertions look the notification up only by this id.
     */
    private static final int NOTE_ID = 3 + Math.abs("like".hashCode());
    /**
     * The exact load the dashboard page is expected to get for app_uri "pic/42": the URI is passed
     * escaped, and script() pairs it with the showContentCallback name that wca() answers later.
     */
    private static final String SHOW_PIC = script("JALBEVIA.tunnel.showContent(unescape(\"pic%2F42\"))", "showContentCallback");
    private AppHost host;
    private NotificationManager notes;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds a RECEIVE intent as the push service would deliver it. The tests expect alert as the
     * notification title, extra_text as its body and note_text as its ticker; a null appUri puts a
     * null app_uri extra.
     */
    private static Intent message(String appUri) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Ann liked your pic")
                .putExtra("extra_text", "Tap to see it").putExtra("note_text", "New like").putExtra("push_type", "like")
                .putExtra("app_uri", appUri);
    }

    /** The push service hands a message to the app's C2DMReceiver. */
    private Notification push() {
        // setClassName aims the intent at C2DMReceiver directly, so it is started without
        // resolving the RECEIVE action through the manifest.
        host.app.startService(message("pic/42").setClassName(host.app, C2DMReceiver.class.getName()));
        // The receiver works asynchronously, so this polls until the notification exists; the next
        // line reads it once more to return it.
        host.await("notification", () -> shadowOf(notes).getNotification(NOTE_ID) != null);
        return shadowOf(notes).getNotification(NOTE_ID);
    }

    @Test
    public void registrationReachesTheServerAndLogoutWithdrawsIt() throws Exception {
        SharedPreferences prefs = PrefsPlz.getSharedPrefs(host.app);
        // the phone gets its id from the push service first; the user signs in later
        host.await("push service registration", () -> PrefsPlz.getC2DMIdentifier(prefs) != null);
        // Having an id is not enough: before anyone signs in, the server holds no registration.
        assertTrue(host.server.pushRegistrations().isEmpty());
        IServicePlz plz = DashboardTest.signIn(host);
        // the user logs out later, once what signing in set off is done (logout aborts requests in flight)
        host.await("push registration and account sync", () -> settled(plz, prefs));
        // After sign-in the server holds exactly one entry, mapping this phone's push id to its
        // device UUID.
        assertEquals(Map.of(PrefsPlz.getC2DMIdentifier(prefs), PrefsPlz.getDeviceUUID(prefs)), host.server.pushRegistrations());

        plz.logout();
        // Withdrawal happens asynchronously after logout, so the test polls until the server's map
        // is empty again.
        host.await("push registration withdrawn", () -> host.server.pushRegistrations().isEmpty());
    }

    /**
     * Polled by await: true once push registration is marked synced, the service has a user id and
     * the provider's services query returns at least one row. A null cursor counts as not settled,
     * and try-with-resources closes the cursor on every poll. A RemoteException fails the test at
     * once instead of letting the poll run on.
     */
    private boolean settled(IServicePlz plz, SharedPreferences prefs) {
        try (Cursor services = host.app.getContentResolver().query(Uri.parse(ProviderPlz.CONTENT_URI + "#services"), null, null, null, null)) {
            return PrefsPlz.getIsC2DMSynced(prefs) && plz.getUserId() != null && services != null && services.getCount() > 0;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aMessageShowsANotificationAndATapOpensTheAppOnItsContent() throws Exception {
        Notification note = push();
        assertEquals("Ann liked your pic", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to see it", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New like", note.tickerText.toString());

        // the tap's broadcast (its data and type match no action-only manifest filter under Robolectric)
        new NotificationActivationReceiver().onReceive(host.app, shadowOf(note.contentIntent).getSavedIntent());
        // A tap relaunches through StartupActivity, not straight into the dashboard.
        Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // Lets startup finish its work before its next started activity is read as the dashboard
        // intent.
        host.pump();
        WebContentActivity dashboard = DashboardTest.open(host, shadowOf(startup).getNextStartedActivity());

        // Only after the page registers is the pending content shown, so the SHOW_PIC load is
        // checked after this command.
        command(host, dashboard, "registerForAuthUpdates", "{}");
        assertTrue(page(dashboard).loads.contains(SHOW_PIC));
        // The page answers "true" (shown), after which the notification must be gone.
        wca(host, dashboard, "showContentCallback", "true");
        assertNull(shadowOf(notes).getNotification(NOTE_ID));
    }

    @Test
    public void aTapWhileTheDashboardIsOpenShowsTheContentThere() throws Exception {
        WebContentActivity dashboard = DashboardTest.open(host, DashboardTest.dashboardIntent(host.app));
        command(host, dashboard, "registerForAuthUpdates", "{}");
        Notification note = push();

        // Here the contentIntent is really sent, unlike the first test, which hands the saved
        // intent to the receiver by hand.
        note.contentIntent.send();
        host.pump();
        // With the dashboard already open, SHOW_PIC is the latest load on that same page.
        assertEquals(SHOW_PIC, page(dashboard).last());
        // the page could not show it: the notification stays
        wca(host, dashboard, "showContentCallback", null);
        assertNotNull(shadowOf(notes).getNotification(NOTE_ID));
    }

    @Test
    public void aMessageWithoutAnAppUriShowsNoNotification() {
        // A receiver built with create() lets onMessage run synchronously; size() counts every
        // notification, so nothing at all may be posted.
        C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
        receiver.onMessage(host.app, message(null));
        assertEquals(0, shadowOf(notes).size());
    }
}
