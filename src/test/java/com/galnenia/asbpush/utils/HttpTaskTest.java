/*
 * Checks HttpTask's listener results against a local HTTP server. Each test starts a server on a
 * free port that records every request body and answers "body of <path>", with 404 for paths under
 * /missing and 200 otherwise. await starts a task and pumps the main looper until its listener has
 * answered.
 */
package com.galnenia.asbpush.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private String base;
    private final List<String> posted = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // The length is given up front because the body is built before the headers are sent.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task as the SDK does and waits for the listener on the main thread. */
    private static String await(java.util.function.Consumer<SdkHttpListener> start) throws InterruptedException {
        final String[] result = new String[1];
        start.accept(r -> result[0] = r);
        // Up to 200 rounds of 20 ms, about 4 seconds; idling the main looper delivers the listener
        // call, and a null result means it never came.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void postSendsTheFormAndReportsTheStatus() throws Exception {
        JSONObject params = new JSONObject().put(AP_Constants.GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_SERVICE_ID, 5);
        assertEquals("HTTP_OK", await(l -> new HttpTask().doPost(l, params, base + AP_Constants.GALNENIA_PUSH_SERVER_REGISTER_USER_URI)));
        // The JSON params are posted as a form body with a trailing ampersand.
        assertEquals("service_id=5&", posted.get(0));
        assertEquals("status=404", await(l -> new HttpTask().doPost(l, params, base + "missing/")));
        // With the server stopped, the connection fails and the listener gets an empty string.
        server.stop(0);
        assertEquals("", await(l -> new HttpTask().doPost(l, params, base)));
    }

    @Test
    public void getReturnsTheBodyOnlyOn200() throws Exception {
        assertEquals("body of /news", await(l -> new HttpTask().doGet(l, base + "news")));
        // A non-200 reply yields an empty string, not the error body.
        assertEquals("", await(l -> new HttpTask().doGet(l, base + "missing")));
    }
}
