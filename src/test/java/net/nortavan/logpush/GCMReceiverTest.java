/*
 * Robolectric tests for GCMReceiver, which handles push broadcasts carrying a "logpush" JSON
 * extra. A push with a push_token and a message posts a notification whose title, icon, colour,
 * big text and tap intent are checked. A push missing either field, or with malformed JSON, posts
 * none. A big_picture_url is fetched from a local HttpServer into the notification. The receiver's
 * registration broadcasts leave or clear the token saved by TokenStore. Each test runs the
 * receiver under a plain Activity, and the push helper drains the main looper so that broadcast
 * handling finishes before assertions.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String logpush) {
        // The push helper wraps the JSON in the receive-action broadcast, and the looper idle runs
        // the receiver before it returns.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("logpush", logpush));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushWithAMessagePostsANotification() {
        push("{\"push_token\":\"p1\",\"title\":\"Event\",\"message\":\"Double drops today\"}");
        Notification notification = shadowOf(notifications).getNotification(NotificationUtil.NOTIFICATION_ID);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The message is also the expanded big-text body.
        assertEquals("Double drops today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("ic_notify", "drawable", activity.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(Color.parseColor("#FF5722"), notification.color);
        // Tapping it opens the launcher activity with the push's extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.galnenia.plugin.GalneniaProxyActivity", tap.getComponent().getClassName());
        // The tap intent carries the push's extras, so LPMessage.parse recovers the original
        // token.
        assertEquals("p1", LPMessage.parse(tap).getPushToken());

        notifications.cancelAll();
        push("{\"push_token\":\"p2\",\"message\":\"no title\"}");
        // With no title in the push, the title falls back to "Game".
        assertEquals("Game", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // An app with no meta-data at all gets its own icon.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        push("{\"push_token\":\"p3\",\"message\":\"plain\"}");
        assertEquals(activity.getApplicationInfo().icon, shadowOf(notifications).getNotification(0).getSmallIcon().getResId());
    }

    @Test
    public void aPushWithoutAMessageOrWithBadJsonPostsNone() {
        push("{\"push_token\":\"p1\"}");
        // Truncated JSON posts nothing.
        push("{\"push_token\":");
        push("{\"message\":\"no push token\"}");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aBigPictureIsFetchedIntoTheNotification() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, which the push URL reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            push("{\"push_token\":\"p1\",\"message\":\"New costume\",\"big_picture_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/costume.png\"}");
            // The notification with the picture arrives asynchronously, so this polls for up to
            // 200 × 20 ms = 4 s.
            for (int i = 0; i < 200 && shadowOf(notifications).size() == 0; i++) {
                Thread.sleep(20);
            }
        } finally {
            // Stopped in finally so that the port is released even if the wait throws.
            server.stop(0);
        }
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // With a big picture, the message is shown as the summary text.
        assertEquals("New costume", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void unregisteredClearsTheStoredToken() {
        LogPushParams params = LogPushParams.builder().activity(activity).applicationId("1001").secretKey("k").senderId("1").environment(LPEnvironment.Development).build();
        TokenStore store = new TokenStore(activity);
        store.saveToken(new Settings(params), "t1");
        // A new registration_id broadcast leaves the stored token "t1" unchanged.
        activity.sendBroadcast(new Intent(GCMReceiver.REGISTRATION_ACTION).putExtra("registration_id", "t2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t1", store.loadToken());
        // Only the unregistered extra clears the stored token.
        activity.sendBroadcast(new Intent(GCMReceiver.REGISTRATION_ACTION).putExtra(GCMReceiver.UNREGISTERED, "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(store.loadToken());
    }
}
