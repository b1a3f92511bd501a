/*
 * Tests linking sharing services to a signed-in account three ways: the username and password
 * form, the web flow that signs in on the service's link page, and a tap in the share list of
 * PostPicDetailsActivity. setUp signs a new account in through the service and waits until the
 * linked-accounts broadcast has arrived and the provider lists sharing services, since every test
 * reads those rows. Each test then compares what the server has linked, from
 * host.server.linkedServices, with what the app synced into its provider's "linked_accounts" rows.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.ShareInfoData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LinkAccountTest {
    private AppHost host;
    /**
     * The server's id for the account signIn creates; only used to ask the server which services
     * it has linked.
     */
    private long ann;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ann = signIn(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs a new user in through the service and waits for the account and services sync. */
    static long signIn(AppHost host) throws Exception {
        long id = host.server.addAccount("ann", "ann@example.com", "secret", "Ann Example");
        // A one-element array, because the anonymous receiver can only capture an effectively
        // final variable but has to set the flag.
        boolean[] synced = {false};
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter(ServicePlz.INTENT_LINKED_ACCOUNTS_CHANGED));
        ((IServicePlz) host.service.get().onBind(null)).authenticateUser("ann", "secret");
        // The broadcast alone is not enough: the tests also need the provider to return service
        // rows, so both are awaited.
        host.await("signed in and synced", () -> synced[0] && !services().isEmpty());
        return id;
    }

    private static List<SharingServicesData> services() {
        // try-with-resources closes the cursor before the list is returned.
        try (Cursor c = query("services")) {
            return SharingServicesData.getSharingServicesListFromCursor(c, false);
        }
    }

    private static Cursor query(String fragment) {
        // The table is picked by the URI fragment, e.g. CONTENT_URI + "#services"; the static
        // application context lets static helpers run without a host.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(ProviderPlz.CONTENT_URI + "#" + fragment), null, null, null, null);
    }

    private static SharingServicesData service(String type) {
        // Returns the first service row of that type, or null when the list has none.
        for (SharingServicesData s : services()) if (type.equals(s.getServiceType())) return s;
        return null;
    }

    private List<String> linkedInApp() {
        List<String> types = new ArrayList<>();
        try (Cursor c = query("linked_accounts")) {
            // serviceIDs in cursor order, so a result compares directly with a list such as
            // List.of("twitter").
            for (LinkedAccountData d : LinkedAccountData.getLinkedAccountListFromCursor(c)) types.add(d.serviceID);
        }
        return types;
    }

    @Test
    public void linkingWithAPasswordLinksAtTheServerResyncsAndReturnsOk() {
        Intent intent = new Intent(host.app, PostPicLinkAccountActivity.class)
                .putExtra(PostPicLinkAccountActivity.EXTRA_SHARING_SERVICE, service("twitter"));
        PostPicLinkAccountActivity screen = Robolectric.buildActivity(PostPicLinkAccountActivity.class, intent).setup().get();
        host.pump();
        EditText user = screen.findViewById(R.id.PostPicLinkAccountUsernameEditText);
        EditText password = screen.findViewById(R.id.PostPicLinkAccountPasswordEditText);

        // the service refuses a link without a password: the error screen, and Submit again
        user.setText("ann_tw");
        // With only a username typed, the submit is expected to fail and start ErrorActivity for a
        // result.
        screen.findViewById(R.id.PostPicLinkAccountSubmitButton).performClick();
        // The failure is only visible once the error screen has been started for a result, so that
        // is what the test waits on.
        host.await("link refused", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent error = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(screen.getString(R.string.post_link_error_auth_failed), error.getStringExtra("com.jalbevia.rangefinder.ErrorActivity.message"));
        // After the failure the Submit button is enabled again and the screen stays open, so the
        // user can retry.
        assertTrue(screen.findViewById(R.id.PostPicLinkAccountSubmitButton).isEnabled());
        assertFalse(screen.isFinishing());

        password.setText("tw-secret");
        screen.findViewById(R.id.PostPicLinkAccountSubmitButton).performClick();
        // The screen finishes only after a successful link; the matching server and provider lists
        // show the app has re-synced.
        host.await("linked", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(List.of("twitter"), host.server.linkedServices(ann));
        assertEquals(List.of("twitter"), linkedInApp());
    }

    @Test
    public void linkingViaWebSignsInOnTheLinkPageLinksAndReturnsThePath() throws Exception {
        Intent intent = new Intent(host.app, PostPicLinkAccountViaWebActivity.class)
                .putExtra(PostPicLinkAccountViaWebActivity.EXTRA_WEB_URL, service("tumblr").getLinkWebURL());
        PostPicLinkAccountViaWebActivity screen = Robolectric.buildActivity(PostPicLinkAccountViaWebActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.LinkViaWebWebView);
        // The first loaded URL is the sign-in address the screen builds from EXTRA_WEB_URL.
        host.await("autologin page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        // the loaded address signs the user in on the service's link page
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are turned off so the 302 and its Location can be asserted instead of being
        // followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertEquals(host.server.url() + "/connect/tumblr/", page.getHeaderField("Location"));
        // there, the signed-in browser links the service and is sent back to the app
        HttpURLConnection link = (HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection();
        link.setInstanceFollowRedirects(false);
        // Only the cookie's name=value part before the first ';' is sent, dropping attributes such
        // as its path.
        link.setRequestProperty("Cookie", page.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(302, link.getResponseCode());

        // The link page's redirect target is handed to the screen's client, which must claim it
        // rather than load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.getHeaderField("Location")));
        host.await("accounts re-synced", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The path after the app-side redirect, e.g. "connected/tumblr", comes back as
        // RESULT_DATA_PATH.
        assertEquals("connected/tumblr", shadowOf(screen).getResultIntent().getStringExtra(PostPicLinkAccountViaWebActivity.RESULT_DATA_PATH));
        assertEquals(List.of("tumblr"), host.server.linkedServices(ann));
        assertEquals(List.of("tumblr"), linkedInApp());
    }

    private static int row(ListView list, String linkAction, String linkedType) {
        // Finds the first row that is either an unlinked service with the given link action or a
        // linked account of the given type; callers pass "" for the side they don't want, e.g.
        // row(list, "fb_dialog", "") or row(list, "", "facebook"); -1 when nothing matches.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SharingServicesData && linkAction.equals(((SharingServicesData) item).getLinkAction())
                    || item instanceof ShareInfoData && linkedType.equals(((ShareInfoData) item).linkedAccount.serviceID)) {
                return i;
            }
        }
        return -1;
    }

    private static int count(ListView list, String linkAction) {
        // Counts only unlinked service rows, so a linked account of the same service is not
        // counted.
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SharingServicesData && linkAction.equals(((SharingServicesData) item).getLinkAction())) n++;
        }
        return n;
    }

    private Intent tapAndAgree(PostPicDetailsActivity details, ListView list, int position) {
        // Clicks at the position with no view, confirms the dialog the tap raises with its
        // positive button, then pumps so the started activity is recorded; the result is null if
        // nothing started.
        list.performItemClick(null, position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void shareListLinksFacebookAndHandsOffToPhotoAir() throws Exception {
        Intent intent = new Intent(host.app, PostPicDetailsActivity.class)
                .putExtra(PostPicDetailsActivity.EXTRA_IMAGEPATH, host.app.getCacheDir() + "/pic.jpg");
        PostPicDetailsActivity details = Robolectric.buildActivity(PostPicDetailsActivity.class, intent).setup().get();
        ListView list = details.findViewById(R.id.PostShareAccountsListView);
        // The list fills asynchronously, so the test waits until the unlinked facebook row
        // appears.
        host.await("share list filled", () -> row(list, "fb_dialog", "") >= 0);
        // photo-air is listed on KDDI phones only, once: the list is rebuilt as a KDDI phone when facebook links
        assertEquals(0, count(list, "photo_air"));
        // The brand is changed after the first list was built, so only the rebuild triggered by
        // linking sees it.
        ShadowBuild.setBrand("KDDI");

        list.performItemClick(null, row(list, "fb_dialog", ""), 0);
        // Linking is done once the list shows a linked facebook row; the unlinked row must then be
        // gone.
        host.await("facebook linked", () -> row(list, "", "facebook") >= 0);
        assertEquals(List.of("facebook"), host.server.linkedServices(ann));
        assertEquals(-1, row(list, "fb_dialog", ""));
        assertEquals(1, count(list, "photo_air"));

        // without photo-air the market is offered; with it, photo-air is opened
        assertEquals("auonemkt", tapAndAgree(details, list, row(list, "photo_air", "")).getData().getScheme());
        // Registering an activity with a launcher filter lets the package manager resolve a launch
        // intent for that package.
        ComponentName photoAir = new ComponentName("com.kddi.photoair", "com.kddi.photoair.Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(photoAir);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(photoAir, launcher);
        // Once that launcher activity exists, the same tap starts it directly instead of the
        // market link.
        assertEquals(photoAir, tapAndAgree(details, list, row(list, "photo_air", "")).getComponent());
    }
}
