/*
 * Tests the app service's background work under Robolectric: the upkeep alarm, retrying and
 * cancelling pic uploads, when analytics events are sent, and crash-reporting setup. Each test
 * builds a fresh AppHost with the app, its service and a test server, and stops it afterwards.
 * Tests drive the service through IServicePlz calls and shadow controls for alarms, the clock and
 * the network, then poll the server or DatabasePlz with host.await until the expected state
 * appears.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** What runs behind the screens: the upkeep alarm, analytics, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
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
    public void upkeepAlarmReachesTheService() throws Exception {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Nothing in the test schedules this, so the alarm comes from app startup.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the alarm's PendingIntent stands in for the alarm going off; pump then runs the
        // work it starts.
        alarm.operation.send();
        host.pump();
        // the service's upkeep found no pics needing work and dropped the alarm
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void anEditedPicWhoseUploadFailedIsSentWithItsBytesByTheNextUpkeep() throws Exception {
        IServicePlz plz = DashboardTest.signIn(host);
        // Read before the upload so the pic can later be found among this account's pics.
        long account = host.server.accountId("ann");
        File edited = PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.aviary"), 640, 480);
        byte[] bytes = Files.readAllBytes(edited.toPath());
        // Only the next upload fails, so the later retry by the upkeep can succeed.
        host.server.failNextUpload();
        long dbId = plz.addPic(edited.getPath());
        plz.acceptPic(dbId, new PicInfoData("", null, null, null, new ArrayList<>()));
        DatabasePlz db = DatabasePlz.getInstance(host.app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // The wait ends when the pic's workFlags read 0 and an upkeep alarm is scheduled.
        host.await("upload refused, upkeep alarm set", () -> db.getPicDataForDBID(dbId).workFlags == 0 && alarms.peekNextScheduledAlarm() != null);
        long picId = host.server.picIds(account).get(0);
        // The server already lists a pic id for the account but holds no file for it, so only the
        // byte upload was refused.
        assertNull(host.server.picFile(picId));

        // fireAlarm runs the scheduled alarm as if its time had come.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.await("pic sent by the upkeep", () -> host.server.picFile(picId) != null);
        // The server must get exactly the bytes of the edited file read before the upload.
        assertArrayEquals(bytes, host.server.picFile(picId));
    }

    @Test
    public void aPostedPicCancelledOfflineIsOnlyCancelledByTheUpkeepAndLeavesNothingPending() throws Exception {
        IServicePlz plz = DashboardTest.signIn(host);
        long dbId = plz.addPic(PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 64, 48).getPath());
        plz.acceptPic(dbId, new PicInfoData("", null, null, null, new ArrayList<>()));
        DatabasePlz db = DatabasePlz.getInstance(host.app);
        // Waits for the flags value of a posted pic and for workFlags to clear; picId is read only
        // after that.
        host.await("pic posted", () -> db.getPicDataForDBID(dbId).flags == 7 && db.getPicDataForDBID(dbId).workFlags == 0);
        long picId = db.getPicDataForDBID(dbId).id;
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The network is off only around cancelPic, so the cancel cannot reach the server then;
        // restoring the saved NetworkInfo lets the upkeep send it later.
        shadowOf(cm).setActiveNetworkInfo(null);
        plz.cancelPic(dbId);
        shadowOf(cm).setActiveNetworkInfo(online);

        // a screen opened later pings the upkeep, which sends the cancel
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        plz.pingUpkeep();
        host.await("pic cancelled", () -> host.server.picCancelled(picId) && db.getPicDataForDBID(dbId).workFlags == 0);
        // The pic was accepted at the server only once: the upkeep sends the cancel without
        // posting the pic again.
        assertEquals(1, host.server.picAccepts(picId));
        assertFalse(plz.hasPendingUploads());
    }

    @Test
    public void eventsLeaveWithTheUpkeepPingAndFunnelStepsAtOnce() throws Exception {
        // Binds to the service directly, with no screen open.
        IServicePlz plz = (IServicePlz) host.service.get().onBind(null);
        // a phone that has been on for more than the 10 s between event flushes
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        plz.logEvent("place_search", Map.of("query", "cafe"));
        // Opening the dashboard is what pings the upkeep here, and the waiting event leaves with
        // it.
        DashboardTest.open(host, DashboardTest.dashboardIntent(host.app));
        host.await("event at the server", () -> host.server.events().size() == 1);
        JSONObject event = host.server.events().get(0);
        assertEquals("place_search", event.getString("event"));
        assertEquals("cafe", event.getString("query"));
        // Every event carries the phone's device UUID from prefs as device_id.
        assertEquals(PrefsPlz.getDeviceUUID(PrefsPlz.getSharedPrefs(host.app)), event.getString("device_id"));

        // within 10 s of that flush a ping sends nothing; a funnel step sends at once, with what waited
        plz.logEvent("place_picked", null);
        plz.pingUpkeep();
        // The sleep gives any background send time to happen before pump, so a count still at 1
        // shows the ping sent nothing.
        Thread.sleep(300);
        host.pump();
        assertEquals(1, host.server.events().size());
        plz.logFunnel("signup", 1, "start", null);
        // Three events in all: the one sent earlier, place_picked that had waited, and the funnel
        // step.
        host.await("funnel step at the server", () -> host.server.events().size() == 3);
        List<JSONObject> events = host.server.events();
        assertEquals("place_picked", events.get(1).getString("event"));
        assertEquals("signup", events.get(2).getString("funnel"));
        assertEquals("start", events.get(2).getString("step_name"));
    }

    @Test
    public void crashReportingIsSetUp() {
        // The running application is the app's own class, and an ACRA error reporter exists.
        assertTrue(host.app instanceof RangefinderApplication);
        assertNotNull(ACRA.getErrorReporter());
    }
}
