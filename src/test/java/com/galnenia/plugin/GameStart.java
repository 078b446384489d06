/*
 * A runnable walkthrough, not an assertion test. It launches the proxy activity as the launcher
 * would and follows the forwarded intent into the game activity. It then fakes a device state on
 * WiFi while charging and prints every listener event and UnitySendMessage line that results. The
 * order of steps matters. The listener is set before launch so that creation events print. The
 * device state is set before ClientStateManager's listeners start, so the sticky battery intent is
 * delivered on registration. The RSSI broadcast and a looper idle produce the network message, and
 * dispose runs before the activity is torn down.
 */
package com.galnenia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as the launcher would, under Robolectric, and plays the game scripts' part: it
 * hands in a listener that prints each event, starts ClientStateManager's listeners and prints
 * what the game receives through UnitySendMessage. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Prints each callback with its arguments, so the console shows events in the order they
     * arrive.
     */
    static class PrintingListener implements GalneniaActivityListener {
        public void onRestart() { System.out.println("event: onRestart"); }
        public void onStart() { System.out.println("event: onStart"); }
        public void onResume() { System.out.println("event: onResume"); }
        public void onPause() { System.out.println("event: onPause"); }
        public void onStop() { System.out.println("event: onStop"); }
        public void onDestroy() { System.out.println("event: onDestroy"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { System.out.println("event: onActivityResult " + requestCode); }
        public void OnHackDetected(int code, String action) { System.out.println("event: OnHackDetected " + code + " " + action); }
        public void OnLog(String logMsg) { System.out.println("event: OnLog " + logMsg); }
        public void SendPacket(byte[] data) { System.out.println("event: SendPacket " + data.length + " bytes"); }
        public void OnRequestPermissionsResult() { System.out.println("event: OnRequestPermissionsResult"); }
    }

    @Test
    public void start() {
        // Must come before the proxy launch, or the events raised while the activity is set up
        // would go unprinted.
        GalneniaListenerManager.getInstance().setActivityListener(new PrintingListener());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GalneniaProxyActivity proxy = Robolectric.buildActivity(GalneniaProxyActivity.class, launch).setup().get();
        Intent forwarded = shadowOf(proxy).getNextStartedActivity();
        System.out.println("launcher: " + proxy.getLocalClassName() + " forwarded to " + forwarded.getComponent().getClassName());
        ActivityController<GalneniaGameActivity> game = Robolectric.buildActivity(GalneniaGameActivity.class, forwarded).setup();

        // The device: connected to WiFi at -60 dBm, battery charging at 75%.
        Context context = game.get().getApplicationContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-60);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Sticky, so startBatteryInfoListener gets this charging, level-75 state as soon as it
        // registers.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 75));

        // Messages go out under the target name "ClientStateManager".
        ClientStateManager clientState = new ClientStateManager("ClientStateManager");
        clientState.startNetworkInfoListener();
        clientState.startBatteryInfoListener();
        // Triggers the WiFi report at RSSI -60. The idle that follows runs the posted callbacks
        // before dispose unregisters everything.
        context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        clientState.dispose();
        game.pause().stop().destroy();

        // The shadow log keeps every UnitySendMessage call made since the process started, so the
        // whole exchange is printed at the end.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}
