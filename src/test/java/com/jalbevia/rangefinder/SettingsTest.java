/*
 * Tests the settings screen and what it opens: stored preferences, info links, logout, the in-app
 * web page and finding friends among the phone's contacts. Each test gets a fresh AppHost and
 * binds IServicePlz directly; signIn creates an account on the test server and waits until the
 * service reports it signed in. tap finds a preference row by key in the root adapter and clicks
 * it, and dialogMessage reads whatever alert that opened, so most tests are tap-then-assert
 * sequences. PhoneContacts answers contact queries once the find-friends test registers it under
 * ContactsContract.AUTHORITY.
 */
package com.jalbevia.rangefinder;

import static com.jalbevia.rangefinder.AccountsTest.next;
import static com.jalbevia.rangefinder.AccountsTest.open;
import static com.jalbevia.rangefinder.AccountsTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    private IServicePlz plz;

    /** The phone's contacts: each row an id, a name and an e-mail address (or null). */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Rows are {id, name, e-mail or null}; tests add rows after registering the provider, and
         * every query reads the list anew.
         */
        final List<String[]> rows = new ArrayList<>();

        /**
         * Only query does anything; the write methods return nothing and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The Email URI asks for one contact's e-mail rows; any other URI lists all contacts
            // as id and name.
            boolean emails = uri.equals(Email.CONTENT_URI);
            MatrixCursor c = new MatrixCursor(emails ? new String[] {Email.CONTACT_ID, Email.DATA}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] row : rows) {
                if (!emails) c.addRow(new Object[] {row[0], row[1]});
                else if (row[0].equals(args[0]) && row[2] != null) c.addRow(new Object[] {row[0], row[2]});
            }
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        plz = (IServicePlz) host.service.get().onBind(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the server's id for the new account so tests can read its following list.
     */
    private long signIn() throws Exception {
        long id = host.server.addAccount("ann", "ann@mail.example", "secret", "Ann Lee");
        plz.authenticateUser("ann", "secret");
        host.await("signed in", () -> signedIn(plz));
        return id;
    }

    private AdvancedPreferencesActivity openSettings() {
        AdvancedPreferencesActivity settings = open(AdvancedPreferencesActivity.class, new Intent(host.app, AdvancedPreferencesActivity.class));
        // Lets the screen finish setting up its rows before a test taps them.
        host.pump();
        return settings;
    }

    /** Taps the settings row with that key. */
    private void tap(AdvancedPreferencesActivity settings, String key) {
        ListView list = settings.getListView();
        // The rows come from the preference screen's root adapter, and the click goes through the
        // ListView as a real tap would; no matching key fails the test.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void settingsStoreCameraButtonFilteredPicLocationAndQuality() {
        AdvancedPreferencesActivity settings = openSettings();
        // Signed out, the account and people categories are absent.
        assertNull(settings.findPreference("account_category"));
        assertNull(settings.findPreference("people_category"));
        tap(settings, "launch_camera_preference");
        tap(settings, "save_filtered_preference");
        tap(settings, "disable_location_preference");
        tap(settings, "preference_pic_quality");
        // The third choice of the quality dialog, which the test expects to store
        // PREF_UPLOAD_QUALITY_FASTER.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.pump();
        SharedPreferences prefs = PrefsPlz.getSharedPrefs(host.app);
        assertTrue(prefs.getBoolean(PrefsPlz.PREF_CAMERA_BUTTON, false));
        assertTrue(PrefsPlz.getSaveFilteredPic(prefs));
        assertFalse(PrefsPlz.getIsLocationSharingDisabled(prefs));
        assertEquals(PrefsPlz.PREF_UPLOAD_QUALITY_FASTER, prefs.getString(PrefsPlz.PREF_UPLOAD_QUALITY, null));
    }

    @Test
    public void settingsOpenVersionTermsPrivacyAccountPagesAndFindFriends() throws Exception {
        signIn();
        AdvancedPreferencesActivity settings = openSettings();
        tap(settings, "version_preference");
        // The version row shows its text in an alert dialog.
        assertEquals("1.0, build 1", dialogMessage());
        tap(settings, "tos_preference");
        assertEquals("http://photoapp.example/terms", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "privacy_preference");
        assertEquals("http://photoapp.example/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        // Each account row is paired with the page URI it must open; the loop checks each opens
        // InAppWebActivity with that EXTRA_URI.
        String[][] pages = {{"preference_account_settings", InAppWebActivity.URI_SETTINGS},
            {"preference_account_services", InAppWebActivity.URI_LINKEDACCOUNTS}, {"preference_account_notifications", InAppWebActivity.URI_NOTIFICATIONS}};
        for (String[] page : pages) {
            tap(settings, page[0]);
            Intent web = shadowOf(settings).getNextStartedActivity();
            assertEquals(InAppWebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page[1], web.getStringExtra(InAppWebActivity.EXTRA_URI));
        }
        tap(settings, "preference_account_friends");
        assertEquals(FriendsFromContactsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingOutWarnsOfPendingUploadsThenClearsEverythingAndUnregistersPush() throws Exception {
        signIn();
        // Waits for the registration first, so that its later withdrawal can be seen.
        host.await("push registered", () -> host.server.pushRegistrations().size() == 1);
        tap(openSettings(), "preference_account_logout");
        // With nothing pending, the plain confirmation shows; this dialog is left unanswered.
        assertEquals(host.app.getString(R.string.logout_confirmation_message), dialogMessage());

        // a pic whose file the server refuses stays unsent
        File unsent = new File(host.app.getFilesDir(), "unsent.jpg");
        // Plain text in a .jpg name is what keeps this pic unsent.
        Files.write(unsent.toPath(), "not yet a picture the server takes".getBytes());
        plz.acceptPic(plz.addPic(unsent.getPath()), new PicInfoData("unsent", null, null, null, new ArrayList<>()));
        WebContentActivity dash = open(WebContentActivity.class, new Intent(host.app, WebContentActivity.class));
        host.pump();
        // Menu item 1 opens settings from the dashboard for a result; next() fetches the settings
        // activity it started.
        shadowOf(dash).clickMenuItem(1);
        AdvancedPreferencesActivity settings = next(dash, AdvancedPreferencesActivity.class);
        host.pump();
        tap(settings, "preference_account_logout");
        // With an upload pending, the warning names it instead.
        assertEquals(host.app.getString(R.string.logout_confirmation_pending_uploads_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(settings.isFinishing());
        // Hands the settings result back to the dashboard as the system would, so the dashboard
        // can act on the logout.
        shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);

        host.await("push unregistered", () -> host.server.pushRegistrations().isEmpty());
        assertFalse(signedIn(plz));
        assertFalse(plz.hasPendingUploads());
        // The stored authToken is removed as well.
        assertNull(PrefsPlz.getSharedPrefs(host.app).getString("authToken", null));

        // the next account to sign in is registered for push on this phone again
        host.server.addAccount("bob", "bob@mail.example", "pw", "Bob Jones");
        plz.authenticateUser("bob", "pw");
        // The count returns to one, now for the second account.
        host.await("push registered again", () -> host.server.pushRegistrations().size() == 1);
    }

    @Test
    public void inAppPageLoadsTheAutologinUrlWithBackForwardReloadDoneAndTourAndOpensOtherSitesInTheBrowser() throws Exception {
        signIn();
        Intent i = new Intent(host.app, InAppWebActivity.class).putExtra(InAppWebActivity.EXTRA_URI, InAppWebActivity.URI_SETTINGS)
                .putExtra(InAppWebActivity.EXTRA_SHOW_ADD_ACCOUNTS_TOUR, true);
        ActivityController<InAppWebActivity> controller = Robolectric.buildActivity(InAppWebActivity.class, i).create();
        InAppWebActivity page = controller.get();
        // a WebView that loads: each page it is told to load starts loading
        WebView web = (WebView) page.findViewById(R.id.InAppWebViewWebView);
        // Keeps the app's own client and wraps it: the wrapper records each started URL and
        // forwards start and finish, so the app still sees every callback.
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<String> loads = new ArrayList<>();
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { loads.add(url); client.onPageStarted(view, url, icon); }
            @Override public void onPageFinished(WebView view, String url) { client.onPageFinished(view, url); }
        });
        // Makes the shadow WebView fire start and finish callbacks for each load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The lifecycle runs after the client swap, so the first load is recorded.
        controller.start().postCreate(null).resume().visible();
        // The tour dialog appears because EXTRA_SHOW_ADD_ACCOUNTS_TOUR is true.
        PlzTourDialog tour = (PlzTourDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to jalbevia!", ((TextView) tour.findViewById(R.id.TourTitleTextView)).getText().toString());
        tour.findViewById(R.id.OkButton).performClick();
        assertFalse(tour.isShowing());

        host.await("autologin page loaded", () -> !loads.isEmpty());
        host.pump();
        // Exactly one load happened, the autologin URL.
        assertEquals(1, loads.size());
        HttpURLConnection c = (HttpURLConnection) new URL(loads.get(0)).openConnection();
        c.setInstanceFollowRedirects(false);
        // Fetched without following redirects, the loaded URL answers 302 with the settings page
        // as Location.
        assertEquals(302, c.getResponseCode());
        String settingsUrl = c.getHeaderField("Location");
        assertEquals(host.server.url() + InAppWebActivity.URI_SETTINGS, settingsUrl);

        // the page redirects, then the user follows a link on it
        shadowOf(web).pushEntryToHistory(settingsUrl);
        shadowOf(web).pushEntryToHistory(host.server.url() + InAppWebActivity.URI_LINKEDACCOUNTS);
        // With two history entries at the newest, the finish callback enables back and leaves
        // forward off.
        client.onPageFinished(web, host.server.url() + InAppWebActivity.URI_LINKEDACCOUNTS);
        View back = page.findViewById(R.id.InAppWebViewBackButton), forward = page.findViewById(R.id.InAppWebViewForwardButton);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        // After going back, the finish callback re-checks and enables forward.
        client.onPageFinished(web, settingsUrl);
        assertTrue(forward.isEnabled());
        forward.performClick();
        page.findViewById(R.id.InAppWebViewReloadButton).performClick();
        // Each button made the WebView act exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // a link to another site opens in the browser; the app's own pages stay here
        assertFalse(client.shouldOverrideUrlLoading(web, settingsUrl));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/help"));
        // A link to another site is started as an activity with that URL as its data.
        assertEquals("http://elsewhere.example/help", shadowOf(page).getNextStartedActivity().getDataString());

        page.findViewById(R.id.InAppWebViewDoneButton).performClick();
        assertTrue(page.isFinishing());
        // The done click is logged as a step named android-webview-done-click.
        host.await("done step logged", () -> host.server.events().stream().anyMatch(e -> "android-webview-done-click".equals(e.optString("step_name"))));
    }

    @Test
    public void findFriendsListsContactsTheServerMatchesAndFollowsAndUnfollowsThem() throws Exception {
        long me = signIn();
        long alice = host.server.addAccount("alice", "alice@mail.example", "pw", "Alice Smith");
        host.server.addAccount("bob", "bob@mail.example", "pw", "Bob Jones");
        // The activity's contact queries now reach this provider.
        PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        contacts.rows.add(new String[] {"7", "Zed Quill", "zed@nowhere.example"});
        contacts.rows.add(new String[] {"8", "Al Smith", "alice@mail.example"});
        // One contact's e-mail matches no account, one matches a server account and one has no
        // e-mail, so only the matching contact is listed.
        contacts.rows.add(new String[] {"9", "No Mail", null});
        FriendsFromContactsActivity friends = open(FriendsFromContactsActivity.class, new Intent(host.app, FriendsFromContactsActivity.class));
        ListView list = (ListView) friends.findViewById(R.id.FriendsListView);
        // Waits until the list has an adapter and exactly one row.
        host.await("friends listed", () -> list.getAdapter() != null && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Al Smith", ((TextView) row.findViewById(R.id.FriendListContactNameText)).getText().toString());
        assertEquals("alice", ((TextView) row.findViewById(R.id.FriendListUsernameText)).getText().toString());
        // Fetches the button anew each time, since the row's views may be rebuilt when the follow
        // state changes.
        Supplier<Button> button = () -> (Button) list.getChildAt(0).findViewById(R.id.FriendListFollowButton);
        assertEquals("Follow", button.get().getText().toString());
        button.get().performClick();
        // Both the server's following list and the button's label must change before the wait
        // ends.
        host.await("followed", () -> host.server.following(me).contains(alice) && "Unfollow".equals(button.get().getText().toString()));
        button.get().performClick();
        host.await("unfollowed", () -> host.server.following(me).isEmpty() && "Follow".equals(button.get().getText().toString()));
    }
}
