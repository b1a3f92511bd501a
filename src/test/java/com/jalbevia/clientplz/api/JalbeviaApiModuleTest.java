/*
 * Exercises JalbeviaApiModule in two ways: on hand-built ApiEngineResult values, and on real
 * requests to a StubServer named through the jalbevia.api.url system property. call turns each
 * asynchronous request into a blocking one by giving it a progress handler and waiting on a latch
 * for its single result. Each server test sets the property first, then clears it and stops the
 * server in finally. That way a failing assertion does not leave the URL set for later tests.
 */
package com.jalbevia.clientplz.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbevia.api.ApiEngine;
import com.jalbevia.api.ApiEngineProgressHandler;
import com.jalbevia.api.ApiEngineResult;
import com.jalbevia.api.auth.AuthCredentials;
import com.jalbevia.stubserver.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalbeviaApiModuleTest {

    @Test
    public void readsOkErrorAndFailedResults() throws Exception {
        // The checks below only read hand-built results, so no server is started for this test.
        JalbeviaApiModule api = new JalbeviaApiModule(new ApiEngine(1, 1, 1, "test", 30000), null);
        ApiEngineResult ok = new ApiEngineResult(0, "account", 200, new JSONObject("{\"value\":{\"user_id\":\"1\"}}"));
        // A 409 answer carrying an error object: the text in error.message is what getErrorText
        // has to return.
        ApiEngineResult refused = new ApiEngineResult(1, "account/create", 409,
                new JSONObject("{\"error\":{\"code\":\"username_taken\",\"message\":\"That username is already taken.\"}}"));
        // Status -1 with no JSON models a request that got no answer. It is not ok, and it has no
        // error text either.
        ApiEngineResult unreachable = new ApiEngineResult(2, "account", -1, null);

        assertTrue(api.resultIsOk(ok));
        assertNull(api.getErrorText(ok));
        assertFalse(api.resultIsOk(refused));
        assertEquals("That username is already taken.", api.getErrorText(refused));
        assertFalse(api.resultIsOk(unreachable));
        assertNull(api.getErrorText(unreachable));
    }

    @Test
    public void signsInAndUsesTheToken() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("jalbevia.api.url", server.url());
        try {
            server.addAccount("ann", "ann@example.com", "secret", "Ann Example");
            JalbeviaApiModule api = new JalbeviaApiModule(new ApiEngine(2, 2, 2, "test", 30000), null);

            // A wrong password still reaches the handler, but its result object holds no
            // credentials.
            assertNull(call(h -> api.authenticateUser("ann", "wrong", h)).resultObject);
            // The account was added with both a username and an email, and here the sign-in
            // succeeds by email.
            AuthCredentials creds = (AuthCredentials) call(h -> api.authenticateUser("ann@example.com", "secret", h)).resultObject;
            // Only the prefix is checked, because the rest of the token is generated by the
            // server.
            assertTrue(creds.token.startsWith("1|oauth_secret="));

            ApiEngineResult account = call(h -> api.getAccountInfo(creds, h));
            assertTrue(api.resultIsOk(account));
            assertEquals("ann", ((JSONObject) account.resultObject).getJSONObject("value").getString("username"));
            // A token the server never issued must give a result that resultIsOk rejects.
            assertFalse(api.resultIsOk(call(h -> api.getAccountInfo(new AuthCredentials("1|forged"), h))));
        } finally {
            System.clearProperty("jalbevia.api.url");
            server.stop();
        }
    }

    @Test
    public void aRestartedEngineKeepsNoConnectionThatAnAbortShutDown() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("jalbevia.api.url", server.url());
        try {
            ApiEngine engine = new ApiEngine(2, 2, 2, "test", 30000);
            JalbeviaApiModule api = new JalbeviaApiModule(engine, null);
            // A first request shows the server is reachable before the pool is tampered with.
            assertTrue(api.resultIsOk(call(h -> api.getSharingServices(null, h))));
            // what an abort racing a finished request leaves in the pool: its connection, shut down
            ClientConnectionManager pool = engine.getHttpClient().getConnectionManager();
            // Leases a connection for the server's route straight from the engine's own connection
            // manager, waiting up to 5 s. It is then marked reusable, shut down, and released with
            // a 30 s keep-alive, so the pool holds a dead connection it considers reusable.
            ManagedClientConnection kept = pool.requestConnection(new HttpRoute(HttpHost.create(server.url())), null).getConnection(5, TimeUnit.SECONDS);
            kept.markReusable();
            kept.shutdown();
            pool.releaseConnection(kept, 30, TimeUnit.SECONDS);

            // The engine is stopped, drained and only then restarted. The request after restart
            // must still succeed, so the restarted engine must not hand out the shut-down
            // connection.
            engine.shutDown();
            engine.waitForEmpty();
            engine.restart();
            assertTrue(api.resultIsOk(call(h -> api.getSharingServices(null, h))));
        } finally {
            System.clearProperty("jalbevia.api.url");
            server.stop();
        }
    }

    /**
     * Runs one asynchronous request and blocks until its handler has been called. The one-element
     * array lets the anonymous handler store the result. The latch signals completion and also
     * makes that write visible to this thread. Only the first result is waited for.
     */
    private static ApiEngineResult call(Consumer<ApiEngineProgressHandler> request) throws InterruptedException {
        final ApiEngineResult[] result = new ApiEngineResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.accept(new ApiEngineProgressHandler() {
            @Override
            public void handleResult(ApiEngineResult r) {
                result[0] = r;
                done.countDown();
            }
        });
        // Fails the test if no result arrives within 20 s, instead of hanging.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }
}
