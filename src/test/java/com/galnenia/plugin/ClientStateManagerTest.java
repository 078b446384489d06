/*
 * Robolectric tests for ClientStateManager. Its network and battery listeners turn system
 * broadcasts and telephony signal changes into UnitySendMessage calls, which this environment
 * records as log lines under UnityPlayer.TAG. The final assertions compare the whole sequence of
 * messages from the start of a test, so they also prove which events produced no message. The
 * listeners follow onPause, onResume and dispose. The permission helpers are checked against the
 * shadow activity's last request.
 */
package com.galnenia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ClientStateManagerTest {
    private Activity activity;
    /**
     * The constructor name becomes the target in each message, so messages start with
     * "ClientState.".
     */
    private final ClientStateManager manager = new ClientStateManager("ClientState");

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        // Clearing the shared log at each start keeps messages from earlier tests out of the
        // comparison.
        ShadowLog.clear();
    }

    /**
     * Idles the main looper so that posted callbacks run first, then returns every Unity-tagged
     * message since the last clear. Calling it mid-test only drains pending work; the log itself
     * is not consumed.
     */
    private List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected, available network of the given type as active, which the listener
        // consults to decide between WiFi and mobile readings.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds a SignalStrength that claims to be GSM and reports the given asu, so the listener
     * reads the GSM path.
     */
    private static SignalStrength gsm(final int asu) {
        return new SignalStrength() {
            @Override public boolean isGsm() { return true; }
            @Override public int getGsmSignalStrength() { return asu; }
        };
    }

    @Test
    public void networkListenerReportsWifiAndMobileSignal() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-70);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        manager.startNetworkInfoListener();

        // With WiFi active at RSSI -70, this broadcast yields the first expected message,
        // "(1,66)".
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        unityMessages();
        shadowOf(telephony).setSignalStrength(gsm(6)); // ignored while WiFi is active
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        // On mobile, asu 6 gives "(0,50)" and asu 99 gives "(0,0)", as the expected list shows.
        shadowOf(telephony).setSignalStrength(gsm(6));
        shadowOf(telephony).setSignalStrength(gsm(99)); // no reading
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION)); // ignored on mobile

        manager.stopNetworkInfoListener();
        // Signal changes after stopping add nothing, so the list ends with the three messages
        // collected above.
        shadowOf(telephony).setSignalStrength(gsm(12));
        assertEquals(List.of("ClientState.onNetworkInfoChange(1,66)", "ClientState.onNetworkInfoChange(0,50)",
                "ClientState.onNetworkInfoChange(0,0)"), unityMessages());
    }

    /**
     * A sticky broadcast stays with the system, so a receiver that registers later still gets the
     * last status and level.
     */
    private void sendBattery(int status, int level) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    @Test
    public void batteryListenerFollowsPauseResumeAndDispose() {
        manager.startBatteryInfoListener();
        // Status CHARGING (2) at level 80 yields "(2,80)".
        sendBattery(BatteryManager.BATTERY_STATUS_CHARGING, 80);
        unityMessages();
        manager.onPause();
        // Sent while paused, it reaches no receiver, but it stays sticky for the next
        // registration.
        sendBattery(BatteryManager.BATTERY_STATUS_DISCHARGING, 70);
        unityMessages();
        manager.onResume(); // the sticky state arrives on registering again
        unityMessages();
        // After dispose, neither onResume nor a new startBatteryInfoListener reports anything, so
        // the FULL reading at level 100 is absent from the list.
        manager.dispose();
        manager.onResume();
        manager.startBatteryInfoListener();
        sendBattery(BatteryManager.BATTERY_STATUS_FULL, 100);
        assertEquals(List.of("ClientState.onBatteryInfoChange(2,80)", "ClientState.onBatteryInfoChange(3,70)"), unityMessages());
    }

    @Test
    public void permissionIsRequestedOnlyWhenNotGranted() {
        // CAMERA is not granted in a fresh shadow activity, so SelectRequestPermission requests
        // it.
        ClientStateManager.SelectRequestPermission(activity, Manifest.permission.CAMERA);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ClientStateManager.SelectRequestPermission(activity, Manifest.permission.RECORD_AUDIO);
        // The last request is still CAMERA, so nothing was requested for the already-granted
        // RECORD_AUDIO.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // RequestPermission asks even though the permission is granted.
        ClientStateManager.RequestPermission(activity, Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
