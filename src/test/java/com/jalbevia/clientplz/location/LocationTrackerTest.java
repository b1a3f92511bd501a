/*
 * Drives LocationTracker with fixes injected through Robolectric's shadow LocationManager, and
 * records which fixes reach its listener. Fixes are delivered on the main looper, so feed idles
 * the looper after each one. Without that, the callback would not have run by the time the list is
 * read.
 */
package com.jalbevia.clientplz.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    /**
     * The application's real location service, which Robolectric shadows so that fixes can be
     * simulated.
     */
    private LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    private void feed(float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.0);
        location.setLongitude(-122.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsOnlyBetterFixesWhileEnabled() {
        List<Float> reported = new ArrayList<Float>();
        LocationTracker tracker = new LocationTracker(locationManager, (location, good) -> reported.add(location.getAccuracy()));
        // A fixed base time keeps the relative offsets below exact.
        long t = 1000000000000L;
        tracker.enable();
        feed(50, t);                  // first fix
        feed(200, t + 1000);          // newer but less accurate: kept out
        feed(10, t + 2000);           // more accurate
        feed(10, t - 1000);           // older, as accurate: kept out
        // This fix is reported even though 500 is far worse than the current 10, because the time
        // gap alone decides it.
        feed(500, t + 3 * 60 * 1000); // more than two minutes newer
        tracker.disable();
        feed(1, t + 4 * 60 * 1000);   // after disable: not heard
        // The 200 fix and the older 10 fix are rejected, and the fix of 1 after disable is never
        // delivered, which leaves 50, 10, 500.
        assertEquals(List.of(50f, 10f, 500f), reported);
        // The tracker's last location is the last fix it accepted, not the last one fed.
        assertEquals(500f, tracker.getLastLocation().getAccuracy(), 0f);
    }
}
