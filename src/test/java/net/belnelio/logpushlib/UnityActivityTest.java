/*
 * Robolectric tests for UnityActivity's push client, run against a local LogPushServer that stands
 * in for the Development server. Starting the activity gets a device token, passes it to Unity and
 * queues device tags in the SDK's SQLite database; a background thread delivers them to the
 * server. Because that thread retries on a clock, await polls while advancing Robolectric's system
 * clock. queuedTags reading zero shows that the queue has drained. Other tests change the manifest
 * meta-data before start-up to cover a bad sender and a missing secret key, and check that a
 * tapped push with a custom_field is forwarded.
 */
package net.belnelio.logpushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import logpush.server.LogPushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private LogPushServer server;

    @Before
    public void startServer() throws Exception {
        // dev.logpush.example, the Development server, is mapped to 127.0.0.3 by the hosts file
        // that surefire hands the JVM.
        server = new LogPushServer(new InetSocketAddress("127.0.0.3", 80), LogPushServer.DEFAULT_APPLICATION_ID, LogPushServer.DEFAULT_SECRET_KEY);
        // A fresh server for each test, so tags stored by one test cannot satisfy another test's
        // await.
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for what the SDK's thread does, letting the clock run for its retries. */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        // Up to 500 rounds, each advancing the simulated clock by 500 ms and sleeping 10 ms of
        // real time. That is 250 s of clock time and about 5 s of sleep at most.
        for (int i = 0; i < 500; i++) {
            T value = condition.get();
            // Accepts any non-null value except Boolean.FALSE. A boolean condition therefore waits
            // for true, and any other condition waits for a non-null result, which is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }

    static String unityMessage(String prefix) throws InterruptedException {
        return await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                if (item.msg.startsWith(prefix)) {
                    // Drops the prefix and the final character. For example,
                    // "LogPush.ReceiveDeviceToken(abc)" with the prefix up to "(" gives "abc".
                    return item.msg.substring(prefix.length(), item.msg.length() - 1);
                }
            }
            return null;
        });
    }

    private static long queuedTags() {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the SDK's "logpush" database read-only and counts the rows still queued in "tags".
        // The try-with-resources block closes the database after every count.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logpush").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "tags");
        }
    }

    private static Bundle metaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the live meta-data bundle of the installed package, so changes here affect
        // activities started afterwards.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /**
     * The expected tags are the device's OS version, model, language and app version "1.0", plus
     * the extra key/value pairs. A TreeMap keeps them sorted, and an odd number of extras overruns
     * the array.
     */
    private static Map<String, String> deviceTags(String token, String... extra) {
        Map<String, String> tags = new TreeMap<>();
        tags.put("os_version", android.os.Build.VERSION.RELEASE);
        tags.put("device_model", android.os.Build.MODEL);
        tags.put("language", java.util.Locale.getDefault().getLanguage());
        tags.put("app_version", "1.0");
        for (int i = 0; i < extra.length; i += 2) {
            tags.put(extra[i], extra[i + 1]);
        }
        return tags;
    }

    @Test
    public void startSendsTheTokenToUnityAndTheDeviceTagsToTheServer() throws Exception {
        Robolectric.buildActivity(UnityActivity.class).setup();
        String token = unityMessage("LogPush.ReceiveDeviceToken(");
        assertTrue(token.startsWith("123456789012:"));
        assertEquals(token, UnityActivity.GetToken());
        // The server must hold exactly the device tags for this token, and then the local queue
        // must be empty.
        await(() -> deviceTags(token).equals(server.tagsOf(token)));
        await(() -> queuedTags() == 0);
    }

    @Test
    public void tagOperationsReachTheServer() throws Exception {
        Robolectric.buildActivity(UnityActivity.class).setup();
        String token = unityMessage("LogPush.ReceiveDeviceToken(");
        UnityActivity.SetTag("rank", "gold");
        UnityActivity.SetTag("guild", "none");
        // The fractional .9 seconds is dropped, so the server stores the whole second as ISO-8601
        // UTC with a trailing Z.
        UnityActivity.SetTagWithDate("first_login", 1700000000.9);
        UnityActivity.SetTagWithCurrentTime("last_login");
        UnityActivity.DeleteTag("guild");
        // Device tags can be deleted too, so os_version disappears from the server's map.
        UnityActivity.DeleteTag("os_version");
        Map<String, String> tags = await(() -> {
            Map<String, String> kept = server.tagsOf(token);
            // Waits until both the last set and the last delete are visible, then compares the
            // whole map.
            return kept != null && kept.containsKey("last_login") && !kept.containsKey("os_version") ? kept : null;
        });
        // last_login is read back from the server because its value depends on the current time.
        // Only its format is checked.
        Map<String, String> expected = deviceTags(token, "rank", "gold", "first_login", "2023-11-14T22:13:20Z", "last_login", tags.get("last_login"));
        expected.remove("os_version");
        assertEquals(expected, tags);
        assertTrue(tags.get("last_login").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        await(() -> queuedTags() == 0);
    }

    @Test
    public void aTokenThatCannotBeHadReachesUnityAsAnError() throws Exception {
        // A sender id that cannot be used makes token retrieval fail. The failure reaches Unity as
        // the exception's text.
        metaData().putString("senderId", "id:not-a-project-number");
        Robolectric.buildActivity(UnityActivity.class).setup();
        assertEquals("java.io.IOException: INVALID_SENDER", unityMessage("LogPush.DeviceTokenError("));
    }

    @Test
    public void nothingStartsWithoutTheSecretKey() throws Exception {
        metaData().remove("net.belnelio.logpush.secretKey");
        // A process started with this manifest has no push client from an earlier activity.
        Field client = UnityActivity.class.getDeclaredField("mLogPush");
        client.setAccessible(true);
        client.set(null, null);
        // Cleared after the reflection step so that the log holds only this start-up.
        ShadowLog.clear();
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        // The reason is the last line logged under the "logpush" tag.
        assertEquals("[LOGPUSH] appId or secretKey or senderId are null", ShadowLog.getLogsForTag("logpush").get(ShadowLog.getLogsForTag("logpush").size() - 1).msg);
        // A tapped push and the game's calls then do nothing.
        controller.newIntent(new Intent().putExtra("logpush", "{\"push_token\":\"p1\",\"message\":\"hi\",\"custom_field\":{\"stage\":3}}"));
        UnityActivity.SetTag("rank", "gold");
        assertNull(UnityActivity.GetToken());
        // The real-time pause gives any background thread a chance to send something before the
        // Unity log is checked for silence.
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void aTappedPushHandsItsCustomFieldToUnity() throws Exception {
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        // This push has no custom_field, so it sends nothing to Unity. The count of exactly one
        // below confirms it.
        controller.newIntent(new Intent().putExtra("logpush", "{\"push_token\":\"p1\",\"message\":\"hi\"}"));
        controller.newIntent(new Intent().putExtra("logpush", "{\"push_token\":\"p2\",\"message\":\"hi\",\"custom_field\":{\"stage\":3}}"));
        assertEquals("{\"stage\":3}", unityMessage("LogPush.ReceiveCustomField("));
        assertEquals(1, ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().filter(item -> item.msg.contains("ReceiveCustomField")).count());
    }
}
