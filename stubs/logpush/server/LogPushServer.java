// Stand-in for the LogPush push server (a server that can't be had here): a small HTTP server on
// loopback. It checks the application id and secret key, keeps each device's token and tags in
// memory, answers 4xx to a bad request and prints what it keeps. It sends no pushes.
// On its own: java logpush.server.LogPushServer <port> [applicationId secretKey]
package logpush.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogPushServer {
    /** The values that the manifest's placeholder meta-data names. */
    public static final String DEFAULT_APPLICATION_ID = "1001";
    public static final String DEFAULT_SECRET_KEY = "secret-key-placeholder";

    private final HttpServer server;
    private final String applicationId;
    private final String secretKey;
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    public LogPushServer(InetSocketAddress address, String applicationId, String secretKey) throws IOException {
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.server = HttpServer.create(address, 0);
        this.server.createContext("/api/devices", exchange -> handle(exchange, true));
        this.server.createContext("/api/tags", exchange -> handle(exchange, false));
    }

    public void start() {
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    /** The tags kept for a device, or null for a device that never registered. */
    public synchronized Map<String, String> tagsOf(String token) {
        Map<String, String> tags = this.devices.get(token);
        return tags == null ? null : new TreeMap<>(tags);
    }

    private void handle(HttpExchange exchange, boolean register) throws IOException {
        int status;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!this.applicationId.equals(body.optString("application_id")) || !this.secretKey.equals(body.optString("secret_key"))) {
                    status = 401;
                } else {
                    status = register ? register(body) : tags(body);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] reply = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized int register(JSONObject body) {
        String token = body.optString("token");
        if (token.isEmpty()) {
            return 400;
        }
        this.devices.putIfAbsent(token, new TreeMap<>());
        System.out.println("LogPush server: device " + token + " registered");
        return 200;
    }

    private synchronized int tags(JSONObject body) throws JSONException {
        Map<String, String> tags = this.devices.get(body.optString("token"));
        if (tags == null) {
            return 404;
        }
        JSONObject set = body.getJSONObject("set");
        JSONArray delete = body.getJSONArray("delete");
        for (Iterator<String> names = set.keys(); names.hasNext(); ) {
            String name = names.next();
            tags.put(name, set.getString(name));
        }
        for (int i = 0; i < delete.length(); i++) {
            tags.remove(delete.getString(i));
        }
        System.out.println("LogPush server: device " + body.getString("token") + " tags " + tags);
        return 200;
    }

    public static void main(String[] args) throws IOException {
        LogPushServer server = new LogPushServer(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])),
                args.length > 2 ? args[1] : DEFAULT_APPLICATION_ID, args.length > 2 ? args[2] : DEFAULT_SECRET_KEY);
        server.start();
        System.out.println("LogPush server listening on 127.0.0.1:" + args[0]);
    }
}
