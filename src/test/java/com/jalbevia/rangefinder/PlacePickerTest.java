/*
 * Drives the place picker under Robolectric against the fake server in AppHost, covering the list
 * of nearby places, the map markers, text search and the "not listed" footer. A signed-in session,
 * seeded places and a simulated GPS fix give the screen something to list, and host.pump and
 * host.await let the background work finish before each check. Holding the host.server monitor
 * keeps the server's answer back, so a still-visible progress bar can be checked before the result
 * arrives. AppHost is made fresh before each test and stopped after it, so no state carries from
 * one test to the next.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalbevia.clientplz.data.PlaceData;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacePickerTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads place names from every row except the last one, which is the footer. Each adapter item
     * is a Cursor moved to row i, and PlaceData reads that row into a name.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - 1; i++) names.add(new PlaceData((Cursor) list.getItemAtPosition(i)).name);
        return names;
    }

    /**
     * Asks the adapter for a fresh row view with no view to reuse, so the check sees how the row
     * is bound now rather than what an older view still shows.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the query and lets the screen's 500 ms pause pass while the server holds the answer back. */
    private static ProgressBar searchHeldBack(AppHost host, PlacePickerActivity picker, String query) {
        ProgressBar progress = picker.findViewById(R.id.PlaceProgressBar);
        // While the test holds the server's monitor the server cannot answer, so the bar is still
        // VISIBLE when it is checked. The answer can only land after the block ends.
        synchronized (host.server) {
            ((EditText) picker.findViewById(R.id.PlaceSearchEditText)).setText(query);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        return progress;
    }

    @Test
    public void picksANearbyOrSearchedPlaceOrNone() throws Exception {
        LinkAccountTest.signIn(host);
        // All three places share the fix's longitude. Their latitude offsets from 37.7749 are
        // 0.005, 0.001 and 0.18 degrees, about 556 m, 111 m and 20 km, so only the first two count
        // as nearby.
        host.server.addPlace("Park Deli", 37.7799, -122.4194);
        host.server.addPlace("Cafe Uno", 37.7759, -122.4194);
        host.server.addPlace("Bakery Downtown", 37.9549, -122.4194);
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.PlaceListView);
        host.pump();
        // the screen pings the location tracker every 3 s; the device gets a fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7749);
        fix.setLongitude(-122.4194);
        fix.setAccuracy(250);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Expects nearest first: Cafe Uno (0.001 degrees away) comes before Park Deli (0.005
        // degrees away). The bakery is left out.
        host.await("nearby places listed", () -> names(list).equals(List.of("Cafe Uno", "Park Deli")));
        // At about 111 km per degree of latitude, 0.001 degrees gives the "(111 meters)" shown in
        // the nearest row.
        assertEquals("(111 meters)", ((TextView) row(list, 0).findViewById(R.id.PlaceListItemDetailsTextView)).getText().toString());

        MapView map = (MapView) ((FrameLayout) picker.findViewById(R.id.PlaceMapFrame)).getChildAt(0);
        // GeoPoint takes microdegrees, so 37775900 is 37.7759. These are the same coordinates the
        // server was seeded with, projected to screen pixels for the checks below.
        Point cafe = map.getProjection().toPixels(new GeoPoint(37775900, -122419400), null);
        Point deli = map.getProjection().toPixels(new GeoPoint(37779900, -122419400), null);
        Canvas canvas = new Canvas();
        map.draw(canvas);
        String drawn = shadowOf(canvas).getDescription();
        // The device's location dot is drawn first, and each listed place gets a place_marker at
        // its projected pixel.
        assertTrue(drawn, drawn.startsWith("Bitmap for resource:com.jalbevia.rangefinder:drawable/mylocation_dot\n"));
        assertTrue(drawn, drawn.contains("place_marker at (" + cafe.x + "," + cafe.y + ")"));
        assertTrue(drawn, drawn.contains("place_marker at (" + deli.x + "," + deli.y + ")"));
        assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());
        // a tap on the deli's marker marks its row
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, deli.x, deli.y - 5, 0));
        // Park Deli is row 1 because of the nearest-first order, so only that row's marker image
        // shows.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.PlaceListItemImageView).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.PlaceListItemImageView).getVisibility());

        // The search replaces the nearby list. The await needs both the single result and a hidden
        // progress bar, which shows that the bar ends only once the answer is in.
        ProgressBar progress = searchHeldBack(host, picker, "bak");
        host.await("search result listed", () -> names(list).equals(List.of("Bakery Downtown")) && progress.getVisibility() == View.GONE);
        // what the screen requeries when the user comes back to it: the list's cursor, none it has closed
        assertTrue(shadowOf(picker).getManagedCursors().stream().noneMatch(Cursor::isClosed));
        // Position 0 is the bakery, the only search result. The screen finishes with RESULT_OK and
        // puts that place in the result intent.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Bakery Downtown", ((PlaceData) shadowOf(picker).getResultIntent().getParcelableExtra(PlacePickerActivity.RESULT_PLACEJSON)).name);

        // the footer row ("not listed") returns no place
        PlacePickerActivity again = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        ListView againList = again.findViewById(R.id.PlaceListView);
        // A fresh screen with nothing loaded yet still has the footer as its last row. Picking it
        // returns RESULT_OK with no place extra.
        againList.performItemClick(null, againList.getCount() - 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent().getParcelableExtra(PlacePickerActivity.RESULT_PLACEJSON));
    }

    @Test
    public void aRefusedSearchStillEndsTheProgress() {
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        host.pump();
        // No sign-in is done here, so the search is refused. The bar must still return to GONE.
        ProgressBar progress = searchHeldBack(host, picker, "bak");
        host.await("signed-out search refused", () -> progress.getVisibility() == View.GONE);
    }
}
