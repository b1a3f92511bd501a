package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * One per test; its server gives the base address every expected page URL is built on, and its
     * app is the Context used for intents and receivers.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The dashboard's WebView, keeping every URL and script it is handed (Robolectric keeps only the last). */
    static class PageView extends WebView {
        /**
         * Kept in call order, so when the activity loads a page and then a script, the page
         * address sits at size() - 2.
         */
        final List<String> loads = new ArrayList<>();

        public PageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void loadUrl(String url) {
            // Recorded before delegating, so the shadow still sees the load and getWebViewClient
            // and the other shadow lookups keep working.
            loads.add(url);
            super.loadUrl(url);
        }

        String last() {
            // Throws IndexOutOfBoundsException when nothing has been loaded yet.
            return loads.get(loads.size() - 1);
        }
    }

    static Intent dashboardIntent(Context context) {
        // The EXTRA_PQF extra carries the dashboard path; it is why the first page the activity
        // loads is url("#/dashboard/").
        return new Intent(context, WebContentActivity.class).putExtra(WebContentActivity.EXTRA_PQF, WebContentActivity.getDashboardPath());
    }

    static WebContentActivity open(AppHost host, Intent intent) {
        // The factory has to be installed on the activity's inflater before setup() runs onCreate;
        // installed later, the layout would get a plain WebView and page()'s cast would fail.
        ActivityController<WebContentActivity> controller = Robolectric.buildActivity(WebContentActivity.class, intent);
        LayoutInflater.from(controller.get()).setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Returning null for every other tag leaves those views to the inflater's normal
                // handling.
                return "WebView".equals(name) ? new PageView(context, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The older two-argument callback is routed to the same code, so both inflater
                // paths produce a PageView.
                return onCreateView(null, name, context, attrs);
            }
        });
        // setup() drives create, start and resume; the pump afterwards lets work queued during
        // start-up run before the test looks at the loads.
        WebContentActivity dashboard = controller.setup().get();
        host.pump();
        return dashboard;
    }

    static PageView page(WebContentActivity dashboard) {
        // The cast only holds for activities built through open, which installs the PageView
        // factory.
        return (PageView) dashboard.findViewById(R.id.WebContentWebView);
    }

    /** What the page does with a `jalbevia://webtab.<command>/<json>` link. */
    static void command(AppHost host, WebContentActivity dashboard, String command, String json) {
        PageView page = page(dashboard);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jalbevia://webtab." + command + "/" + Uri.encode(json)));
        host.pump();
    }

    /** What the page's script does when it calls the dashboard's WCA object. */
    static Object wca(AppHost host, WebContentActivity dashboard, String method, Object arg) throws Exception {
        Object wca = shadowOf(page(dashboard)).getJavascriptInterface("WCA");
        // The parameter type follows the argument: a Boolean selects a boolean parameter, anything
        // else, null included, selects String, so callbacks taking any other type can't be reached
        // this way.
        Method m = wca.getClass().getMethod(method, arg instanceof Boolean ? boolean.class : String.class);
        // Lets the reflective call through even when the interface object's class is not public.
        m.setAccessible(true);
        Object result = m.invoke(wca, arg);
        host.pump();
        return result;
    }

    static String script(String js, String callback) {
        // The wrapper the activity loads when it asks the page something: the expression's value
        // is handed to the named WCA callback, and if evaluating it throws, the callback gets null
        // instead; e.g. script("JALBEVIA.tunnel.back()", "backCallback").
        return "javascript:(function() { try { WCA." + callback + "(" + js + ") } catch(error) { WCA." + callback + "(null) }; })()";
    }

    /** Signs in through the service, as the sign-in screen does, and waits for its answer. */
    static IServicePlz signIn(AppHost host) throws Exception {
        host.server.addAccount("ann", "ann@mail.example", "secret", "Ann Example");
        IServicePlz plz = (IServicePlz) host.service.get().onBind(null);
        List<Intent> answers = new ArrayList<>();
        // Registered before authenticateUser is called, so the completion broadcast can't be sent
        // before anything is listening.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(ServicePlz.INTENT_AUTH_COMPLETE));
        plz.authenticateUser("ann", "secret");
        host.await("signed in", () -> !answers.isEmpty());
        // Only the first answer is checked, and it must carry EXTRA_SUCCESS true; a refused
        // sign-in fails here.
        assertTrue(answers.get(0).getBooleanExtra(ServicePlz.EXTRA_SUCCESS, false));
        return plz;
    }

    private static String nextScreen(WebContentActivity dashboard) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive screens; with nothing started this throws a NullPointerException.
        return shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName();
    }

    private String url(String fragment) {
        // Builds addresses under the server's prints path, e.g. url("#/profile/") for the profile
        // page.
        return host.server.url() + "/minline/rangefinder/prints" + fragment;
    }

    @Test
    public void pageCommandsLoadPagesOpenScreensAndAnswerThePage() throws Exception {
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        PageView page = page(dashboard);
        assertTrue(page.loads.contains(url("#/dashboard/")));

        // loadURL loads the given page and then a script marking the page ready, so the page
        // address is the second-last load and the script the last.
        command(host, dashboard, "loadURL", "{\"public_url\":\"" + url("#/interesting/") + "\"}");
        assertEquals(url("#/interesting/"), page.loads.get(page.loads.size() - 2));
        assertEquals("javascript:(function() { window.JALBEVIA.tunnel.que_ready = true; })()", page.last());

        command(host, dashboard, "requestCapabilities", "{}");
        // The capabilities script is followed by one more load, which is why it is read at size()
        // - 2.
        assertEquals("javascript:(function() { JALBEVIA.tunnel.updateCapabilities({\"hasDashboard\":\"true\","
                + "\"supportsAssistedSignupFacebook\":\"true\",\"supportsAssistedSignupTwitter\":\"true\"}) })()",
                page.loads.get(page.loads.size() - 2));

        command(host, dashboard, "requestSignin", "{}");
        assertEquals(AuthPlzActivity.class.getName(), nextScreen(dashboard));
        command(host, dashboard, "requestSignup", "{}");
        assertEquals(SignupActivity.class.getName(), nextScreen(dashboard));
        command(host, dashboard, "requestTakePic", "{}");
        Intent camera = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        command(host, dashboard, "requestChoosePic", "{}");
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // prints need an account: signed out, the page shows the network instead
        command(host, dashboard, "requestPrints", "{}");
        assertEquals(url("#/"), page.loads.get(page.loads.size() - 2));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // After signing in through the service, the same command starts OrderPrintsActivity
        // instead of loading the page.
        signIn(host);
        command(host, dashboard, "requestPrints", "{}");
        assertEquals(OrderPrintsActivity.class.getName(), nextScreen(dashboard));
    }

    @Test
    public void optionsMenuFollowsThePageAndGoesHomeRefreshesShowsTheProfileOrOpensSettings() throws Exception {
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        PageView page = page(dashboard);
        // Item ids 1 and 4 are present from the start, while 2 (home) and 3 (refresh) only appear
        // once the page asks for them through setNavInfo.
        Menu menu = menu(dashboard);
        assertNull(menu.findItem(2));
        assertNull(menu.findItem(3));
        assertNotNull(menu.findItem(4));
        assertNotNull(menu.findItem(1));

        // menu() is called again after each setNavInfo because every call builds a fresh menu,
        // which is how the change becomes visible.
        command(host, dashboard, "setNavInfo", "{\"right_button\":null,\"home_button\":true,\"refresh_button\":true}");
        menu = menu(dashboard);
        assertEquals(dashboard.getString(R.string.menu_home), menu.findItem(2).getTitle().toString());
        assertEquals(dashboard.getString(R.string.menu_refresh), menu.findItem(3).getTitle().toString());

        // The home item asks the page to show its dashboard and routes the answer to
        // dashboardCallback.
        shadowOf(dashboard).clickMenuItem(2);
        assertEquals(script("JALBEVIA.tunnel.showDashboard()", "dashboardCallback"), page.last());
        shadowOf(dashboard).clickMenuItem(3);
        assertEquals(script("JALBEVIA.tunnel.refreshContent()", "refreshContentCallback"), page.last());
        // a page that could not refresh itself is loaded again
        wca(host, dashboard, "refreshContentCallback", "false");
        assertEquals(url("#/dashboard/"), page.last());
        // Item 4 loads the profile page directly; item 1 opens the advanced preferences screen.
        shadowOf(dashboard).clickMenuItem(4);
        assertEquals(url("#/profile/"), page.last());
        shadowOf(dashboard).clickMenuItem(1);
        assertEquals(AdvancedPreferencesActivity.class.getName(), nextScreen(dashboard));

        command(host, dashboard, "setNavInfo", "{\"right_button\":null,\"home_button\":false,\"refresh_button\":false}");
        menu = menu(dashboard);
        assertNull(menu.findItem(2));
        assertNull(menu.findItem(3));
    }

    private static Menu menu(WebContentActivity dashboard) {
        // Both callbacks are run in the order the framework uses, so items that either one adds or
        // hides show up in the returned menu.
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        dashboard.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void navButtonAndBackKeyAskThePage() throws Exception {
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        PageView page = page(dashboard);
        View nav = dashboard.findViewById(R.id.TitleBarNavButton);

        // "refresh" makes the title-bar button visible and enabled, and a tap asks the page
        // through refreshCallback.
        command(host, dashboard, "setNavInfo", "{\"right_button\":\"refresh\"}");
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertTrue(nav.isEnabled());
        nav.performClick();
        assertEquals(script("JALBEVIA.tunnel.refresh()", "refreshCallback"), page.last());
        command(host, dashboard, "setNavInfo", "{\"right_button\":\"grid\"}");
        // A "grid" button loads the toggle script bare, without the callback wrapper that script()
        // builds.
        nav.performClick();
        assertEquals("javascript:(function() { JALBEVIA.tunnel.gridListToggle(\"grid\") })()", page.last());
        command(host, dashboard, "setNavInfo", "{\"right_button\":null}");
        // With no right button the view becomes INVISIBLE, not GONE, so the title bar keeps its
        // layout.
        assertEquals(View.INVISIBLE, nav.getVisibility());

        // The back key is consumed (true) and handed to the page instead of closing the screen at
        // once.
        assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(script("JALBEVIA.tunnel.back()", "backCallback"), page.last());
        // Any non-null answer keeps the dashboard open; only null closes it.
        wca(host, dashboard, "backCallback", "ignore");
        assertFalse(dashboard.isFinishing());
        // the page has no history left to go back to (or its script failed): the dashboard closes
        wca(host, dashboard, "backCallback", null);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheAuthTokenAndOtherSitesOpenInTheBrowser() throws Exception {
        // Signing in before open means the dashboard starts with an account and so has a token to
        // hand out.
        signIn(host);
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        PageView page = page(dashboard);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false means the WebView itself loads the app's own page; a foreign address is claimed
        // and sent to another activity with the URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(page, url("#/profile/")));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://elsewhere.example/"));
        assertEquals("http://elsewhere.example/", shadowOf(dashboard).getNextStartedActivity().getDataString());

        // the page tells whether it is at the app's address; a page elsewhere gets no token
        command(host, dashboard, "registerForAuthUpdates", "{}");
        String check = "(document.location.protocol == \"http:\" && document.location.host == \"" + Uri.parse(host.server.url()).getAuthority() + "\")";
        assertTrue(page.loads.contains(script(check, "updateAuthTokenCallback")));
        // A false answer from the check makes the activity pass null as the token.
        wca(host, dashboard, "updateAuthTokenCallback", false);
        assertEquals("javascript:(function() { JALBEVIA.tunnel.updateAuthToken(null) })()", page.last());
        wca(host, dashboard, "updateAuthTokenCallback", true);
        // Only the start of the token script is compared; the rest depends on the signed-in
        // account.
        assertTrue(page.last().startsWith("javascript:(function() { JALBEVIA.tunnel.updateAuthToken(unescape(\"1|oauth_secret%3D"));
    }

    @Test
    public void aFailedLoadShowsTheErrorPage() {
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        PageView page = page(dashboard);
        // canGoBack is set to true so the handler's goBack call shows up in the invocation count.
        shadowOf(page).setCanGoBack(true);
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host not found", url("#/dashboard/"));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        ShadowWebView.LoadData shown = shadowOf(page).getLastLoadData();
        assertEquals("text/html", shown.mimeType);
        // The error page arrives as encoded HTML data, so it is decoded before looking for its
        // heading.
        assertTrue(Uri.decode(shown.data).contains("<h3>Page not available</h3>"));
    }

    @Test
    public void relativeDatesFollowThePrettyDateThresholds() throws Exception {
        WebContentActivity dashboard = open(host, dashboardIntent(host.app));
        // Times are in seconds, matching the Unix timestamp string the page sends to
        // getPrettyDate.
        long minute = 60, hour = 60 * minute, day = 24 * hour, week = 7 * day;
        // Each pair is seconds ago and expected text; the pairs sit on both sides of the
        // thresholds, e.g. 60 s is still "just now", 61 s is "1 minute ago", 3600 s is "60 minutes
        // ago" and 7200 s is "1 hour ago", and a future time (-3600) reads as "just now".
        Object[][] cases = {
            {-hour, "just now"}, {minute, "just now"}, {minute + 1, "1 minute ago"}, {2 * minute + 1, "2 minutes ago"},
            {hour, "60 minutes ago"}, {2 * hour, "1 hour ago"}, {5 * hour, "5 hours ago"}, {2 * day, "yesterday"},
            {3 * day, "3 days ago"}, {2 * week, "last week"}, {3 * week, "3 weeks ago"}, {8 * week, "last month"},
            {20 * week, "5 months ago"}, {96 * week, "last year"}, {480 * week, "10 years ago"},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], prettyDate(dashboard, "getPrettyDate", (Long) c[0]));
        }
        // getTakenPrettyDate gives the same text with "taken " in front.
        assertEquals("taken 5 hours ago", prettyDate(dashboard, "getTakenPrettyDate", 5 * hour));
        assertEquals("taken yesterday", prettyDate(dashboard, "getTakenPrettyDate", 2 * day));
    }

    /** The page asks for a date so many seconds ago (asked again if the clock's second turned meanwhile). */
    private Object prettyDate(WebContentActivity dashboard, String method, long secondsAgo) throws Exception {
        while (true) {
            // now is rounded down to whole seconds, the resolution the page's timestamp has.
            long now = System.currentTimeMillis() / 1000;
            Object answer = wca(host, dashboard, method, String.valueOf(now - secondsAgo));
            // If the second turned during the call, the activity measured one more second than
            // intended, which would push a boundary case such as 60 s from "just now" to "1 minute
            // ago"; the request is repeated until the same second is read on both sides.
            if (now == System.currentTimeMillis() / 1000) {
                return answer;
            }
        }
    }
}
