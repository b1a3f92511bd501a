/*
 * End-to-end sign-in and sign-up tests that open the real activities under Robolectric against
 * AppHost's local server. Each test gets a fresh AppHost and the binder of its single ServicePlz.
 * Screens are chained with next, which reads the intent the previous screen started and opens it.
 * Waits for network results go through host.await, which keeps pumping the main looper and started
 * services until a condition holds. Dashboard actions are imitated by handing the WebView client
 * the link a page would load.
 */
package com.jalbevia.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private AppHost host;
    /**
     * The service binder the tests query directly, for example for the signed-in state and the
     * user id.
     */
    private IServicePlz plz;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The activities reach this same ServicePlz instance through bindService, because AppHost
        // answers every bind with it.
        plz = (IServicePlz) host.service.get().onBind(null);
    }

    @After
    public void tearDown() {
        // Destroys the service and stops the server, so no test sees another's accounts.
        host.stop();
    }

    /**
     * Creates, starts and resumes the activity with the given intent, then returns it.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen the activity started, opened. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Consumes the next started intent, so a second call sees the one after it. The test fails
        // if that intent names a different class. Callers use awaitStarted first so that an intent
        // exists.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return open(cls, i);
    }

    /**
     * Setting the text fires the field's text watchers, which is how the sign-up OK button gets
     * enabled.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the dashboard page does with a jalbevia://webtab link. */
    static void command(WebContentActivity dash, String cmd, String json) {
        // Builds the link from the command and the URL-encoded JSON. It goes through
        // shouldOverrideUrlLoading, the path a tap on a dashboard link takes.
        WebView web = (WebView) dash.findViewById(R.id.WebContentWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jalbevia://webtab." + cmd + "/" + Uri.encode(json));
    }

    void awaitStarted(Activity a) {
        // Peeks instead of consuming, so the intent is left for next.
        host.await("a screen started from " + a.getLocalClassName(), () -> shadowOf(a).peekNextStartedActivity() != null);
    }

    void completeSignup(SignupActivity signup, String name, String email, String username) {
        // Runs queued main-looper work before the fields are filled in.
        host.pump();
        type(signup, R.id.SignupNameEditText, name);
        type(signup, R.id.SignupEmailEditText, email);
        type(signup, R.id.SignupPasswordEditText, "pw");
        type(signup, R.id.SignupUsernameEditText, username);
        // another receiver of the same broadcast keeps the main thread busy until the account sync has answered
        signup.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Blocks the broadcast-delivering thread for up to 250 x 20 ms = 5 s until the
                    // service reports a user id, then adds 100 ms.
                    for (int i = 0; i < 250 && plz.getUserId() == null; i++) Thread.sleep(20);
                    Thread.sleep(100);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(ServicePlz.INTENT_ACCOUNT_CREATE));
        signup.findViewById(R.id.SignupOKButton).performClick();
        // The screen finishes once the sign-up has gone through.
        host.await("sign-up screen closed", signup::isFinishing);
    }

    /**
     * Wraps the binder call so lambdas passed to await can use it. A checked exception becomes a
     * test failure.
     */
    static boolean signedIn(IServicePlz plz) {
        try {
            return plz.isAuthenticated();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds the account to the server, opens the sign-in screen and submits by email. Callers then
     * wait, because the request runs off the main thread.
     */
    private AuthPlzActivity signInWith(String password) {
        host.server.addAccount("ann", "ann@mail.example", "secret", "Ann Lee");
        AuthPlzActivity auth = open(AuthPlzActivity.class, new Intent(host.app, AuthPlzActivity.class));
        host.pump();
        type(auth, R.id.AuthPlzEmailEditText, "ann@mail.example");
        type(auth, R.id.AuthPlzPasswordEditText, password);
        auth.findViewById(R.id.AuthLoginButton).performClick();
        return auth;
    }

    @Test
    public void signingInGetsATokenSyncsTheAccountAndReturnsOk() throws Exception {
        AuthPlzActivity auth = signInWith("secret");
        // Closing the screen is the signal that the asynchronous sign-in has finished.
        host.await("sign-in screen closed", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(signedIn(plz));
        // The service's user id is the server's numeric account id, as a string.
        assertEquals(String.valueOf(host.server.accountId("ann")), plz.getUserId());
    }

    @Test
    public void aWrongPasswordShowsTheErrorScreen() {
        AuthPlzActivity auth = signInWith("wrong");
        awaitStarted(auth);
        // A failed sign-in opens ErrorActivity with the app's auth-failed text, and the sign-in
        // screen stays open.
        assertEquals(host.app.getString(R.string.error_auth_failed), text(next(auth, ErrorActivity.class), R.id.ErrorMessageTextView));
        assertFalse(auth.isFinishing());
        assertFalse(signedIn(plz));
    }

    @Test
    public void creatingAnAccountSignsIn() {
        SignupActivity signup = open(SignupActivity.class, new Intent(host.app, SignupActivity.class));
        completeSignup(signup, "Bea Stone", "bea@mail.example", "bea");
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertTrue(signedIn(plz));
        // The account is created under the username and not under the display name.
        assertNotNull(host.server.accountId("bea"));
        assertNull(host.server.accountId("Bea Stone"));
    }

    @Test
    public void signupRefusesAnEmptyFieldAndATakenUsername() {
        host.server.addAccount("bea", "bea@mail.example", "pw", "Bea Stone");
        SignupActivity signup = open(SignupActivity.class, new Intent(host.app, SignupActivity.class));
        host.pump();
        type(signup, R.id.SignupNameEditText, "Bea Other");
        type(signup, R.id.SignupEmailEditText, "other@mail.example");
        type(signup, R.id.SignupPasswordEditText, "pw");
        // The OK button stays disabled while any field, here the username, is empty.
        assertFalse(signup.findViewById(R.id.SignupOKButton).isEnabled());
        type(signup, R.id.SignupUsernameEditText, "bea");
        assertTrue(signup.findViewById(R.id.SignupOKButton).isEnabled());
        signup.findViewById(R.id.SignupOKButton).performClick();
        awaitStarted(signup);
        // The server's refusal message is shown word for word.
        assertEquals("That username is already taken.", text(next(signup, ErrorActivity.class), R.id.ErrorMessageTextView));
        assertFalse(signedIn(plz));
        // No account can be found for the email used in the refused attempt.
        assertNull(host.server.accountId("other@mail.example"));
    }

    @Test
    public void anAssistedSignupOfANewUserLeavesTheAppSignedOut() throws Exception {
        // A provider user the server does not know yet.
        plz.assistAuthentication("twitter", "dan_tw", "twpw");
        // The service answers with a broadcast from its own work, so the test polls the sent
        // broadcasts.
        host.await("assisted sign-up answered", () -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE.equals(i.getAction())));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().filter(i -> ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE.equals(i.getAction()))
                .findFirst().get().getBooleanExtra(ServicePlz.EXTRA_SUCCESS, false));
        assertFalse(signedIn(plz));
    }

    @Test
    public void facebookFromTheDashboardSignsUpAfterAFailedTryAndLaterSignsIn() throws Exception {
        WebContentActivity dash = open(WebContentActivity.class, new Intent(host.app, WebContentActivity.class));
        host.pump();
        // a first try while the server is down gets no app info; the next opens one sign-up screen
        int port = Uri.parse(host.server.url()).getPort();
        host.server.stop();
        command(dash, "requestAssistedSignup", "{\"provider\":\"facebook\"}");
        // The app-info broadcast is sent even for the failed try, and the wait relies on that.
        host.await("first try failed", () -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> ServicePlz.INTENT_RECEIVED_FACEBOOK_APP_INFO.equals(i.getAction())));
        ShadowDialog.getLatestDialog().onBackPressed(); // the user gives up waiting
        host.pump();
        host.server.start(port);
        command(dash, "requestAssistedSignup", "{\"provider\":\"facebook\"}");
        // The second try shows a progress dialog while the request runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitStarted(dash);
        SignupActivity signup = next(dash, SignupActivity.class);
        // The sign-up screen opened from the dashboard carries the assisted sign-up data.
        assertNotNull(signup.getIntent().getParcelableExtra(SignupActivity.EXTRA_ASSISTED_SIGNUP_DATA));
        completeSignup(signup, "Cat Moss", "cat@mail.example", "cat");
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The new account has exactly one linked service: facebook.
        assertEquals(Arrays.asList("facebook"), host.server.linkedServices(host.server.accountId("cat")));

        plz.logout();
        assertFalse(signedIn(plz));
        // After logout the same command signs in directly, because the account is now linked.
        command(dash, "requestAssistedSignup", "{\"provider\":\"facebook\"}");
        host.await("signed in with Facebook", () -> signedIn(plz));
        host.pump();
        // Signing in this way opens no further screen.
        assertNull(shadowOf(dash).peekNextStartedActivity());
    }

    @Test
    public void aFailedFacebookSignupFromTheDashboardTakesItsProgressDown() {
        WebContentActivity dash = open(WebContentActivity.class, new Intent(host.app, WebContentActivity.class));
        host.pump();
        // The first try reaches a sign-up screen, which leaves a token held for the second.
        command(dash, "requestAssistedSignup", "{\"provider\":\"facebook\"}");
        awaitStarted(dash);
        // Facebook's token is held now; with the server down the sign-up with it fails
        host.server.stop();
        command(dash, "requestAssistedSignup", "{\"provider\":\"facebook\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog must be dismissed when the failed sign-up answers, and not be left
        // showing.
        host.await("progress taken down", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookButtonInPostDetailsOpensSignupAlsoWithATokenHeld() {
        Intent i = new Intent(host.app, PostPicDetailsActivity.class).putExtra(PostPicDetailsActivity.EXTRA_IMAGEPATH, "/sdcard/pic.jpg");
        PostPicDetailsActivity post = open(PostPicDetailsActivity.class, i);
        host.pump();
        // Clicking twice checks that a token held from the first click changes nothing. Each click
        // opens a sign-up with assisted data and leaves no progress dialog up.
        for (int click = 0; click < 2; click++) {
            post.findViewById(R.id.PostCreateAccountFacebookButton).performClick();
            awaitStarted(post);
            assertNotNull(next(post, SignupActivity.class).getIntent().getParcelableExtra(SignupActivity.EXTRA_ASSISTED_SIGNUP_DATA));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void twitterCredentialsFromTheDashboardAfterALogOutOpenAPrefilledSignup() throws Exception {
        // The provider's Uri with this fragment lists the sharing services. synced is true once it
        // returns any row.
        Uri services = Uri.parse(ProviderPlz.CONTENT_URI + "#services");
        BooleanSupplier synced = () -> {
            try (Cursor c = host.app.getContentResolver().query(services, null, null, null, null)) {
                return c.getCount() > 0;
            }
        };
        host.server.addAccount("eve", "eve@mail.example", "pw", "Eve Hall");
        plz.authenticateUser("eve", "pw");
        // Services are synced after a sign-in, so both conditions are awaited together.
        host.await("signed in and services synced", () -> signedIn(plz) && synced.getAsBoolean());
        plz.logout(); // wipes the tables
        // The service list comes back even without a signed-in account, and the dashboard below
        // needs it.
        host.await("sharing services synced again", synced);
        WebContentActivity dash = open(WebContentActivity.class, new Intent(host.app, WebContentActivity.class));
        host.pump();
        command(dash, "requestAssistedSignup", "{\"provider\":\"twitter\"}");
        // With no token held, the command opens the link-account screen right away, so no await is
        // needed.
        PostPicLinkAccountActivity link = next(dash, PostPicLinkAccountActivity.class);
        type(link, R.id.PostPicLinkAccountUsernameEditText, "dan_tw");
        type(link, R.id.PostPicLinkAccountPasswordEditText, "twpw");
        link.findViewById(R.id.PostPicLinkAccountSubmitButton).performClick();
        awaitStarted(link);
        SignupActivity signup = next(link, SignupActivity.class);
        // The link screen finishes as it hands over to sign-up.
        assertTrue(link.isFinishing());
        assertEquals("dan_tw", text(signup, R.id.SignupNameEditText));
        // The provider username fills both the name field and the username field.
        assertEquals("dan_tw", text(signup, R.id.SignupUsernameEditText));
        completeSignup(signup, "Dan Reed", "dan@mail.example", "dan");
        assertTrue(signedIn(plz));
        // The account created from this sign-up has the twitter service linked.
        assertEquals(Arrays.asList("twitter"), host.server.linkedServices(host.server.accountId("dan")));
    }
}
