/*
 * Tests the LogPush client pieces under Robolectric against loopback HTTP servers and a local
 * database. The first test runs SendTokenTask against the LogPushServer stub and against a server
 * that always answers 503. It checks which failures are retryable and that TokenStore only keeps a
 * token the server accepted. The second test fills LPDbAdapter's queue and reads it back in
 * batches, clearing each batch by its max id.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import logpush.server.LogPushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogPushTasksTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity. That
     * activity is the context for Settings, TokenStore and LPDbAdapter.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Settings settings(String baseUrl, String secretKey) {
        return new Settings(LogPushParams.builder().activity(activity).applicationId(LogPushServer.DEFAULT_APPLICATION_ID)
                .secretKey(secretKey).senderId("42").environment(LPEnvironment.Production).baseUrl(baseUrl).build());
    }

    /**
     * Passes when attempt throws a TaskException whose retryable kind matches the flag. The
     * AssertionError from fail is not a TaskException, so an attempt that succeeds still fails the
     * test.
     */
    private static void assertFails(RetryableTask<?> task, boolean retryable) {
        try {
            task.attempt(null);
            fail("no error");
        } catch (TaskException e) {
            assertEquals(retryable, e instanceof RetryableException);
        }
    }

    @Test
    public void sendTokenStoresTheTokenOnlyWhenTheServerTakesIt() throws Exception {
        int port = freePort();
        LogPushServer server = new LogPushServer(new InetSocketAddress("127.0.0.1", port), LogPushServer.DEFAULT_APPLICATION_ID, LogPushServer.DEFAULT_SECRET_KEY);
        server.start();
        // Port 0 lets the system pick a free port. Every path on this server answers 503 with no
        // body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        failing.start();
        TokenStore store = new TokenStore(activity);
        try {
            String base = "http://127.0.0.1:" + port + "/api/";
            assertFails(new SendTokenTask(store, settings(base, "wrong"), "t1"), false); // 401
            assertFails(new SendTokenTask(store, settings(base, LogPushServer.DEFAULT_SECRET_KEY), ""), false); // 400
            // A 503 reply is retryable, while the 401 and 400 above are not.
            assertFails(new SendTokenTask(store, settings("http://127.0.0.1:" + failing.getAddress().getPort() + "/api/", LogPushServer.DEFAULT_SECRET_KEY), "t1"), true);
            // None of the three failed attempts left a token behind.
            assertFalse(store.existsToken(settings(base, LogPushServer.DEFAULT_SECRET_KEY)));

            new SendTokenTask(store, settings(base, LogPushServer.DEFAULT_SECRET_KEY), "t1").attempt(null);
            assertTrue(store.existsToken(settings(base, LogPushServer.DEFAULT_SECRET_KEY)));
            // The stored token is not reported for settings that differ only in base URL.
            assertFalse(store.existsToken(settings("http://127.0.0.1:1/api/", LogPushServer.DEFAULT_SECRET_KEY)));
            // Registering gives the device an empty tag map; a device that never registered would
            // give null.
            assertEquals(java.util.Collections.emptyMap(), server.tagsOf("t1"));
        } finally {
            server.stop();
            failing.stop(0);
        }
        // Once the server has stopped, nothing listens on the port and the connection fails, which
        // also counts as retryable.
        assertFails(new SendTokenTask(store, settings("http://127.0.0.1:" + port + "/api/", LogPushServer.DEFAULT_SECRET_KEY), "t2"), true);
    }

    private static int freePort() throws Exception {
        // Binding port 0 gets a free port from the system. Closing the socket releases it so
        // LogPushServer can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void theQueueIsReadInBatchesInOrder() {
        LPDbAdapter db = new LPDbAdapter(activity, "batches");
        // This loop plus the delete and the date below queue fourteen rows in all.
        for (int i = 0; i < 12; i++) {
            db.addTag("tag" + i, "v" + i);
        }
        db.addDeleteTag("tag11");
        db.addTag("when", new Date(1000L));
        QueryResult first = db.query();
        // A query returns at most ten rows, here the first ten tag sets, with 10 as their highest
        // id.
        assertEquals(10, first.getMaxId());
        assertEquals(10, first.getSetDeleteTags().getTags().size());
        db.clearUntil(first.getMaxId());

        SetDeleteTags rest = db.query().getSetDeleteTags();
        // tag11 was set and then deleted in the same batch, so it shows only as a delete. The
        // remaining sets keep their insertion order.
        assertEquals(List.of("tag10", "when"), List.copyOf(rest.getTags().keySet()));
        // A Date value comes back as an equal Date, not as a string.
        assertEquals(new Date(1000L), rest.getTags().get("when"));
        assertEquals(List.of("tag11"), List.copyOf(rest.getDeleteTags()));
        db.clearUntil(db.query().getMaxId());
        // Clearing up to the second batch's max id leaves the queue empty.
        assertTrue(db.query().isEmpty());
    }
}
