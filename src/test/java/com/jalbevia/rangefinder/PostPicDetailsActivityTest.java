/*
 * Covers the post-details screen and the background service behind it: caption, place, share
 * targets, the saved filtered copy, the upload size chosen in Settings, failure handling, and
 * retries driven by alarms. The service is bound directly through AppHost, so tests can call it as
 * the screen does. The fake server records pic ids, info and file bytes for each account. Holding
 * the host.server monitor holds back its answers, so states in between can be checked.
 * Notification, alarm, connectivity and location state are set or read through Robolectric
 * shadows.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.jalbevia.clientplz.data.FilterData;
import com.jalbevia.clientplz.data.IShareableAccountItem;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.data.ShareInfoData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import com.jalbevia.magickplz.MagickUtil;
import com.jalbevia.rangefinder.adapters.ShareInfoArrayAdapter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostPicDetailsActivityTest {
    private AppHost host;
    private IServicePlz service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Calls onBind on the service AppHost runs and uses the binder it returns as the service
        // interface, with no screen involved.
        service = (IServicePlz) host.service.get().onBind(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private long signIn() throws Exception {
        // Creates the account on the fake server and gets its id, which later checks use to look
        // up the account's pics.
        long account = host.server.addAccount("ana", "ana@mail.example", "secret", "Ana Lima");
        service.authenticateUser("ana", "secret");
        // Signing in is done only once the synced services table has rows and the service reports
        // a user id. Checking both avoids a race with the sync.
        host.await("signed in and synced", () -> rows("services") > 0 && userId() != null);
        return account;
    }

    private String userId() {
        try {
            return service.getUserId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int rows(String fragment) {
        // The Uri fragment picks which of the provider's tables to count. Try-with-resources
        // closes the cursor after counting.
        try (Cursor c = host.app.getContentResolver().query(ProviderPlz.CONTENT_URI.buildUpon().fragment(fragment).build(), null, null, null, null)) {
            // A null cursor gives -1, so a wait for a row count of zero or more cannot pass by
            // mistake.
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void detailsTakeCaptionPlaceAndSharesAndSaveAFilteredCopy() throws Exception {
        long account = signIn();
        // Links a twitter account through the service. It then appears as one row in
        // linked_accounts.
        service.linkAccountForService("twitter", "ana_tw", "tw-secret");
        host.await("twitter linked", () -> rows("linked_accounts") == 1);
        // the phone is at the place picked for an earlier pic, which the service remembers
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7768);
        here.setLongitude(-122.4169);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // A GPS fix at Civic Center's own coordinates is made the last known location, and the
        // tracker is pinged so the service takes it up before the place is set.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        service.pingLocationTracker();
        service.setPlace(place(host.server.addPlace("Civic Center", 37.7768, -122.4169), "Civic Center"));
        File pic = PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 1600, 1200);
        // Sets the upload quality to the Faster setting, so the pic sent below is scaled down.
        PrefsPlz.getSharedPrefs(host.app).edit().putString(PrefsPlz.PREF_UPLOAD_QUALITY, PrefsPlz.PREF_UPLOAD_QUALITY_FASTER).commit();
        FilterData xpro = new FilterData("Cross Process", "{ \"v\":2, \"op\":\"xpro\" }");

        // The filter is passed as a parcelable extra. Its filterString is what reaches the server
        // as the pic's filter.
        ActivityController<PostPicDetailsActivity> c = Robolectric.buildActivity(PostPicDetailsActivity.class,
                new Intent(host.app, PostPicDetailsActivity.class).putExtra("imagepath", pic.getPath()).putExtra("filterdata", xpro)).setup();
        host.pump();
        PostPicDetailsActivity details = c.get();
        assertEquals("Civic Center", ((Button) details.findViewById(R.id.PostWhereButton)).getText().toString());
        ListView list = (ListView) details.findViewById(R.id.PostShareAccountsListView);
        // Position 1 is the linked twitter account. Clicking it ticks that row's checkbox.
        ShareInfoData twitter = (ShareInfoData) list.getItemAtPosition(1);
        assertEquals("twitter", twitter.linkedAccount.serviceID);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.ShareListItemCheckBox)).isChecked());

        details.findViewById(R.id.PostWhereButton).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(PlacePickerActivity.class.getName(), pick.getComponent().getClassName());
        PlaceData ferry = place(host.server.addPlace("Ferry Building", 37.7955, -122.3937), "Ferry Building");
        // The picker's answer comes back under "place_json". The screen hands it to the service,
        // which then reports Ferry Building as the current place.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("place_json", ferry));
        assertEquals(ferry.id, service.getPlace().id);

        // a rotation keeps the place and the share choices
        PostPicDetailsActivity rotated = c.recreate().get();
        host.pump();
        assertEquals("Ferry Building", ((Button) rotated.findViewById(R.id.PostWhereButton)).getText().toString());
        ((EditText) rotated.findViewById(R.id.PostCaptionEditText)).setText("Fog over the bay");
        // Turns on saving a filtered copy, which is written to DCIM before the screen finishes.
        rotated.findViewById(R.id.PostSaveFilteredLayout).performClick();
        rotated.findViewById(R.id.PostPostButton).performClick();
        host.await("filtered copy saved and pic handed over", rotated::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
        // The thanks toast lists each chosen share target after " + ".
        assertEquals(rotated.getString(R.string.post_thanks_status) + " + twitter", ShadowToast.getTextOfLatestToast());
        // Takes the first folder under DCIM and expects exactly one saved file in it.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles()[0].listFiles();
        assertEquals(1, saved.length);
        // 1600x1200 scaled to fit 1024x1024 is 1024x768. The saved copy is at the same scale as
        // the upload.
        assertEquals(new Point(1024, 768), MagickUtil.getImageDimensions(saved[0].getPath()));

        host.await("pic info accepted", () -> !host.server.picIds(account).isEmpty() && host.server.picInfo(host.server.picIds(account).get(0)) != null);
        JSONObject info = host.server.picInfo(host.server.picIds(account).get(0));
        assertEquals("Fog over the bay", info.getJSONObject("meta").getString("caption"));
        // The place sent with the pic is the one picked in the picker, not the one the service
        // remembered before.
        assertEquals(ferry.id, info.getJSONObject("geo").getLong("place_id"));
        // Settings' "Do not share location" (on unless turned off) keeps the phone's own whereabouts back
        assertFalse(info.getJSONObject("geo").has("lat"));
        // Each share is keyed as service id, a colon and the linked account's id, and set to true.
        assertEquals(true, info.getJSONObject("share").getBoolean("twitter:" + twitter.linkedAccount.id));
        assertEquals(xpro.filterString, info.getString("filter"));
        // sent as Settings' "Faster upload" asks: within 1024x1024
        long picId = host.server.picIds(account).get(0);
        host.await("pic file uploaded", () -> host.server.picFile(picId) != null);
        File sent = new File(host.app.getCacheDir(), "sent.jpg");
        Files.write(sent.toPath(), host.server.picFile(picId));
        // The uploaded bytes are written to a file so their size can be read: 1024x768, within the
        // 1024x1024 limit.
        assertEquals(new Point(1024, 768), MagickUtil.getImageDimensions(sent.getPath()));
    }

    @Test
    public void anEditedPicPostedAtTheDefaultQualityReachesTheServerWholeAndItsEditedCopyGoes() throws Exception {
        long account = signIn();
        // The .aviary suffix marks a copy made by the editor, as in the editor round trip on the
        // post screen.
        File edited = PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.jpg.aviary"), 320, 240);
        PostPicDetailsActivity details = Robolectric.buildActivity(PostPicDetailsActivity.class,
                new Intent(host.app, PostPicDetailsActivity.class).putExtra("imagepath", edited.getPath())).setup().get();
        host.pump();
        details.findViewById(R.id.PostPostButton).performClick();
        host.await("pic handed over", details::isFinishing);
        host.await("pic file uploaded", () -> !host.server.picIds(account).isEmpty() && host.server.picFile(host.server.picIds(account).get(0)) != null);
        File sent = new File(host.app.getCacheDir(), "sent.jpg");
        Files.write(sent.toPath(), host.server.picFile(host.server.picIds(account).get(0)));
        // With the default quality the 320x240 pic is sent at full size.
        assertEquals(new Point(320, 240), MagickUtil.getImageDimensions(sent.getPath()));
        // Once uploaded, the edited copy is removed from the cache.
        assertFalse(edited.exists());
    }

    @Test
    public void aPostWithNoPicToSendOrNoServiceToTakeItSaysSoAndCanBeTriedAgain() throws Exception {
        signIn();
        // shared in from an app whose pic the phone can no longer reach
        PostPicDetailsActivity shared = Robolectric.buildActivity(PostPicDetailsActivity.class, new Intent(host.app, PostPicDetailsActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gone/pics/1"))).setup().get();
        host.pump();
        Button post = (Button) shared.findViewById(R.id.PostPostButton);
        post.performClick();
        // A refused post enables the button again, so waiting for it to be enabled is waiting for
        // the refusal.
        host.await("post refused", post::isEnabled);
        assertEquals("An error occurred while trying to post. Sorry :(", ShadowToast.getTextOfLatestToast());

        File pic = PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 640, 480);
        PostPicDetailsActivity details = Robolectric.buildActivity(PostPicDetailsActivity.class,
                new Intent(host.app, PostPicDetailsActivity.class).putExtra("imagepath", pic.getPath())).setup().get();
        host.pump();
        // Clears earlier toasts so the check below sees only the toast from the
        // disconnected-service attempt.
        ShadowToast.reset();
        // the service's process dies: every screen bound to it is told so
        for (ServiceConnection conn : shadowOf(host.app).getBoundServiceConnections()) {
            conn.onServiceDisconnected(new ComponentName(host.app, ServicePlz.class));
        }
        Button retry = (Button) details.findViewById(R.id.PostPostButton);
        retry.performClick();
        // With the service gone, the post is refused in the same way, and the button comes back
        // for another try.
        host.await("post refused", retry::isEnabled);
        assertEquals("An error occurred while trying to post. Sorry :(", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal, so the user can try again.
        assertFalse(details.isFinishing());
    }

    private static PlaceData place(long id, String name) {
        // Builds the place's JSON by hand with its id, a venue type and its name, in the form the
        // screen and service pass around.
        return new PlaceData("{\"id\":" + id + ",\"place_type\":\"venue\",\"name\":\"" + name + "\"}", 0);
    }

    @Test
    public void theServiceUploadsThePicAndUpkeepRetriesWhatTheNetworkLeftUndone() throws Exception {
        long account = signIn();
        File pic = PostPicActivityTest.jpeg(new File(host.app.getCacheDir(), "cam.jpg"), 640, 480);
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        long dbId;
        synchronized (host.server) { // the server answers nothing while the test holds it
            // The pic is added and its info accepted with the network still up. The network is
            // then dropped before the held-back server can create the pic.
            dbId = service.addPic(pic.getPath());
            service.acceptPic(dbId, new PicInfoData("Fog over the bay", null, null, null, new ArrayList<ShareInfoData>()));
            net.setActiveNetworkInfo(null); // the network drops before the pic is created
        }
        DatabasePlz db = DatabasePlz.getInstance(host.app);
        // A positive server id in the local database means the server created the pic. The info
        // stays unsent because the network dropped.
        host.await("pic created", () -> db.getPicDataForDBID(dbId).id > 0);
        long picId = db.getPicDataForDBID(dbId).id;
        // The unsent pic is reported in a notification.
        assertEquals(Arrays.asList("jalbevia has 1 unsent pic"), notifications());
        assertNull(host.server.picInfo(picId));

        net.setActiveNetworkInfo(online);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        synchronized (host.server) {
            // Firing the next scheduled alarm runs the service's upkeep. Because the server is
            // held, the "Sending" notification can be seen before the send finishes.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            host.pump();
            assertEquals(Arrays.asList("Sending pic 1 of 1"), notifications());
        }
        host.await("pic uploaded and accepted", () -> host.server.picFile(picId) != null && host.server.picInfo(picId) != null);
        // At the default quality a 640x480 pic is uploaded byte for byte unchanged.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), host.server.picFile(picId));
        assertEquals("Fog over the bay", host.server.picInfo(picId).getJSONObject("meta").getString("caption"));
        // Once the retry succeeds, every notification is cleared.
        host.await("notifications gone", () -> notifications().isEmpty());
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Collects the ticker text of every notification the app has posted and not cancelled.
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.tickerText.toString());
        }
        return texts;
    }

    @Test
    public void aRecycledRowUnderALinkedAccountHidesTheLinkPrompt() throws Exception {
        SharingServicesData tumblr = new SharingServicesData(new JSONObject("{\"service_type\":\"tumblr\",\"is_linked\":false}"));
        ShareInfoData twitter = new ShareInfoData(new LinkedAccountData(7, "ana_tw", "twitter", 0, "Twitter"));
        ShareInfoArrayAdapter adapter = new ShareInfoArrayAdapter(host.app, R.layout.sharelistitem,
                new ArrayList<IShareableAccountItem>(Arrays.asList(tumblr, twitter)));
        ListView parent = new ListView(host.app);
        View row = adapter.getView(0, null, parent); // no logo cached: the service's name and "Tap to link"
        assertEquals(View.VISIBLE, row.findViewById(R.id.ShareListLinkableAccountImagelessLayout).getVisibility());
        // The tumblr row is passed back in to be reused for the twitter item. The adapter must
        // return that same view and rebind it.
        assertSame(row, adapter.getView(1, row, parent));
        // Rebinding shows the linked-account layout and also hides the link prompt that is still
        // set from the previous item.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ShareListItemLinkedAccountLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ShareListLinkableAccountImagelessLayout).getVisibility());
    }
}
