/*
 * Robolectric tests for the activity layer. The launcher entry GalneniaProxyActivity forwards its
 * intent and extras to GalneniaGameActivity and finishes; the game activity creates the
 * notification channel. Each test installs a fresh RecordingListener in the
 * GalneniaListenerManager singleton. The tests then compare, in order, the lifecycle and game
 * callbacks that the game activity and GalneniaGameNativeActivity pass to that listener. Clearing
 * the manager leaves events with no listener to reach.
 */
package com.galnenia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalneniaActivityTest {
    /** Records every event in the order it arrives, as the game's script would see them. */
    static class RecordingListener implements GalneniaActivityListener {
        /**
         * Each entry holds the callback name plus the arguments that the assertions compare. OnLog
         * drops its message, so log text never affects the expected lists.
         */
        final List<String> events = new ArrayList<>();

        public void onRestart() { events.add("onRestart"); }
        public void onStart() { events.add("onStart"); }
        public void onResume() { events.add("onResume"); }
        public void onPause() { events.add("onPause"); }
        public void onStop() { events.add("onStop"); }
        public void onDestroy() { events.add("onDestroy"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("onActivityResult " + requestCode + "," + resultCode); }
        public void OnHackDetected(int code, String action) { events.add("OnHackDetected " + code + "," + action); }
        public void OnLog(String logMsg) { events.add("OnLog"); }
        public void SendPacket(byte[] data) { events.add("SendPacket " + data.length); }
        public void OnRequestPermissionsResult() { events.add("OnRequestPermissionsResult"); }
    }

    private final RecordingListener listener = new RecordingListener();

    /**
     * The manager is a process-wide singleton. Setting the listener before every test stops events
     * from reaching a listener left over from an earlier test.
     */
    @Before
    public void setListener() {
        GalneniaListenerManager.getInstance().setActivityListener(listener);
    }

    @Test
    public void launchForwardsToGameActivityWhichCreatesTheNotificationChannel() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("invite", "abc");
        GalneniaProxyActivity proxy = Robolectric.buildActivity(GalneniaProxyActivity.class, launch).setup().get();
        Intent forwarded = shadowOf(proxy).getNextStartedActivity();
        assertEquals(GalneniaGameActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("abc", forwarded.getStringExtra("invite"));
        // The proxy finishes itself after forwarding, so it does not stay on the back stack.
        assertTrue(proxy.isFinishing());

        GalneniaGameActivity game = Robolectric.buildActivity(GalneniaGameActivity.class, forwarded).setup().get();
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        // The game activity registers this channel id, which LocalNotification's posts also use.
        assertEquals("Notifications", manager.getNotificationChannel("asbPushNotificationChannelID").getName().toString());
    }

    @Test
    public void gameActivityEventsReachTheListener() {
        ActivityController<GalneniaGameActivity> controller = Robolectric.buildActivity(GalneniaGameActivity.class).setup();
        GalneniaGameActivity game = controller.get();
        game.OnHackDetected(3, "SpeedHack");
        game.OnLog("log");
        // SendPacket returns 0 here and passes the 4-byte buffer on to the listener.
        assertEquals(0, game.SendPacket(new byte[4]));
        game.onActivityResult(7, 1, null);
        game.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"}, new int[] {0});
        // Robolectric's restart runs onRestart and onStart without onResume, so the expected list
        // goes straight from onStart to onDestroy.
        controller.pause().stop().restart().destroy();
        // The leading OnLog is emitted while the activity is being set up, before onStart.
        assertEquals(Arrays.asList("OnLog", "onStart", "onResume", "OnHackDetected 3,SpeedHack", "OnLog", "SendPacket 4",
                "onActivityResult 7,1", "OnRequestPermissionsResult", "onPause", "onStop", "onRestart", "onStart", "onDestroy"),
                listener.events);
    }

    @Test
    public void nativeActivityLifecycleReachesTheListener() {
        ActivityController<GalneniaGameNativeActivity> controller = Robolectric.buildActivity(GalneniaGameNativeActivity.class).setup();
        controller.get().onActivityResult(2, 0, null);
        controller.pause().stop().restart().destroy();
        // Unlike the game activity, the native activity emits no OnLog during setup, so the list
        // begins at onStart.
        assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult 2,0", "onPause", "onStop", "onRestart", "onStart", "onDestroy"),
                listener.events);
    }

    @Test
    public void clearedManagerDropsEvents() {
        // onClear detaches the listener, so the events from setting up and pausing the activity
        // reach nothing.
        GalneniaListenerManager.getInstance().onClear();
        Robolectric.buildActivity(GalneniaGameNativeActivity.class).setup().pause();
        assertEquals(0, listener.events.size());
    }
}
