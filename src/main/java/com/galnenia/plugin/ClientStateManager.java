/*
 * Watches network signal and battery state and forwards them to a Unity object as comma-separated
 * text messages. Start and stop calls set a listening flag, while onPause and onResume only
 * unregister and re-register receivers, so listening survives a pause. Registration is posted to
 * the UI thread through NetworkRegistrar and BatteryRegistrar, which create the receivers and
 * store them in this class's package-visible fields. SignalStrengthListener calls
 * reportSignalStrength, and reportWifiSignal and reportBatteryInfo are the package-level entry
 * points for Wi-Fi and battery updates. After dispose nothing is registered again.
 */
package com.galnenia.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class ClientStateManager {
    /**
     * Unity側に操作を伝えるために必要なName
     */
    private String unityObjectName;

    /**
     * 破棄済みフラグ
     */
    private boolean destroyed = false;

    /**
     * ネットワークソースチェックするか?
     */
    private boolean networkListening = false;

    /**
     * バッテリーソースチェックするか?
     */
    private boolean batteryListening = false;

    /**
     * ネットワーク用レシーバーがアクティビティに登録されているか?
     */
    private boolean networkReceiverRegistered = false;

    /**
     * バッテリー用レシーバーがアクティビティに登録されているか?
     */
    private boolean batteryReceiverRegistered = false;

    // Android WiFi 수신
    BroadcastReceiver wifiReceiver = null;

    // Android 전화망 네트워크 수신
    PhoneStateListener phoneStateListener = null;

    // Android 배터리 수신
    BroadcastReceiver batteryReceiver = null;

    /**
     * Upper end of every reported signal level. Both scaling methods map into 0 to this value, so
     * sendNetworkInfo receives levels in that range.
     */
    private static final int MAX_SIGNAL_LEVEL = 100;

    // RSSIの強/弱の閾値(dBm)
    private static final int GOOD_RSSI_DBM = -55;
    /**
     * Readings at or below this give level 0, and readings at or above GOOD_RSSI_DBM give the full
     * level; the 45 dBm between them is scaled linearly.
     */
    private static final int WEAK_RSSI_DBM = -100;

    /**
     * UnityPlayer.UnitySendMessageにおける、Android->Unity向けメッセージングの為のメソッド名
     */
    private static final String NETWORK_INFO_METHOD = "onNetworkInfoChange";

    /**
     * UnityPlayer.UnitySendMessageにおける、Android->Unity向けメッセージングの為のメソッド名
     */
    private static final String BATTERY_INFO_METHOD = "onBatteryInfoChange";

    /**
     * パーミッション要求のリクエストコード
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * コンストラクター
     *
     * @param ownerName 親オブジェクトの名前
     */
    public ClientStateManager(String ownerName) {
        // The name is the target of every UnitySendMessage call and is not checked for null here.
        this.unityObjectName = ownerName;
    } // ClientStateManager() 終わり

    /**
     * 割り当てリソース解放
     */
    public void dispose() {

        // Stopping first clears the listening flags and unregisters while the receiver references
        // still exist, because the unregister methods skip when those references are null.
        this.stopNetworkInfoListener();
        this.stopBatteryInfoListener();
        this.wifiReceiver = null;
        this.batteryReceiver = null;
        this.phoneStateListener = null;

        // Set last. registerNetworkReceiver and registerBatteryReceiver check it, so a later
        // onResume or start call registers nothing.
        this.destroyed = true;

    } // dispose() 終わり

    public void onPause() {

        // Only registration is dropped here; batteryListening and networkListening stay true, so
        // onResume can restore the same receivers.
        if (this.batteryListening == true) {
            this.unregisterBatteryReceiver();
        }

        if (this.networkListening == true) {
            this.unregisterNetworkReceiver();
        }

    } // onPause() 終わり

    public void onResume() {

        // Re-registration goes through the UI-thread registrars again and is skipped after
        // dispose.
        if (this.batteryListening == true) {
            this.registerBatteryReceiver();
        }

        if (this.networkListening == true) {
            this.registerNetworkReceiver();
        }
    } // onResume() 終わり

    /**
     * UnityPlayerの現在アクティビティを取得
     *
     * @return アクティビティ
     */
    final Activity getActivity() {
        // Every system-service lookup and receiver registration uses the activity Unity currently
        // holds, so these calls need it to be non-null.
        return UnityPlayer.currentActivity;
    } // Activity getActivity() 終わり

    /**
     * Unity側に、Android側からメッセージを送る
     *
     * @param methodName Unity側のメソッド名
     * @param message 引数のメッセージ
     */
    private void sendUnityMessage(String methodName, String message)
    {
        // A null method name or message is dropped silently instead of being sent.
        if ((methodName != null) && (message != null))
        {
            UnityPlayer.UnitySendMessage(this.unityObjectName, methodName, message);
        }
    }

    /**
     * テレフォニーマネージャー取得
     */
    final TelephonyManager getTelephonyManager() {
        return (TelephonyManager)this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    } // TelephonyManager getTelephonyManager() 終わり

    /**
     * 接続マネージャー取得
     */
    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    } // ConnectivityManager getConnectivityManager() 終わり

    /**
     * WifiManager取得
     */
    private WifiManager getWifiManager() {
        return (WifiManager)this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    } // WifiManager getWifiManager() 終わり

    /**
     * ネットワーク情報を受け取る準備
     */
    public void startNetworkInfoListener() {

        // Repeated start calls do nothing while already listening.
        if (!this.networkListening) {
            this.networkListening = true;
            this.registerNetworkReceiver();
        }

    } // startNetworkInfoListener() 終わり

    /**
     * ネットワーク情報の受け取りを停止
     */
    public void stopNetworkInfoListener() {

        if (this.networkListening) {
            this.networkListening = false;
            this.unregisterNetworkReceiver();
        }

    } // stopNetworkInfoListener() 終わり

    /**
     * ネットワーク状態監視
     */
    private void registerNetworkReceiver() {

        // The registered flag is set before the registrar runs on the UI thread, so a second call
        // in between does not post a second registration.
        if ((!this.destroyed) && (!this.networkReceiverRegistered)) {
            this.networkReceiverRegistered = true;
            this.getActivity().runOnUiThread(new NetworkRegistrar(this));
        }

    } // registerNetworkReceiver() 終わり

    /**
     * ネットワーク状態監視解放
     */
    private void unregisterNetworkReceiver() {

        // Acts only once NetworkRegistrar has created both the Wi-Fi receiver and the phone
        // listener. The Wi-Fi receiver is unregistered from the activity, and the phone listener
        // is detached with LISTEN_NONE.
        if ((this.phoneStateListener != null) &&
                (this.wifiReceiver != null) &&
                (this.networkReceiverRegistered)) {
            this.networkReceiverRegistered = false;
            this.getActivity().unregisterReceiver(this.wifiReceiver);
            this.getTelephonyManager().listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    } // unregisterNetworkReceiver() 終わり

    /**
     * セルラーの信号強度変化の度の受け取るDelegate
     *
     * @param signalStrength 信号強度
     */
    void reportSignalStrength(SignalStrength signalStrength) {

        // Cellular readings are reported only while the active network is mobile or mobile DUN.
        // With no active network, or with Wi-Fi active, nothing is sent.
        NetworkInfo activeNetwork = this.getConnectivityManager().getActiveNetworkInfo();

        if (activeNetwork != null) {

            int networkType = activeNetwork.getType();
            if (networkType == ConnectivityManager.TYPE_MOBILE ||
                            networkType == ConnectivityManager.TYPE_MOBILE_DUN) {

                int signalLevel = this.getSignalLevel(signalStrength, MAX_SIGNAL_LEVEL);

                // Type 0 marks a mobile reading for Unity.
                this.sendNetworkInfo(0, signalLevel);

            } // if (networkType == ConnectivityManager.TYPE_MOBILE || ...) 終わり

        } // if (activeNetwork != null) 終わり

    } // reportSignalStrength(SignalStrength signalStrength) 終わり

    /**
     * Wifi信号強度取得
     */
    final void reportWifiSignal() {

        NetworkInfo activeNetwork = this.getConnectivityManager().getActiveNetworkInfo();

        if (activeNetwork != null) {

            System.out.println("setActiveNetworkInfoWiFi " + activeNetwork.getType());
            int networkType = activeNetwork.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI ||
                            networkType == ConnectivityManager.TYPE_WIMAX ) {

                WifiManager wm = this.getWifiManager();
                // The RSSI is read from the current connection info, not from any broadcast data.
                WifiInfo wifiInfo = wm.getConnectionInfo();
                int rssi = wifiInfo.getRssi();
                rssi = this.scaleRssiLevel(rssi, MAX_SIGNAL_LEVEL);

                // Type 1 marks a Wi-Fi reading; for example, -70 dBm is sent as "1,66".
                this.sendNetworkInfo(1, rssi);

            } // if (networkType == ConnectivityManager.TYPE_WIFI || ...) 終わり

        } // if (activeNetwork != null) 終わり

    } // reportWifiSignal() 終わり

    /**
     * Maps a dBm reading onto 0 to level. A reading of 0, or anything at or below -100, gives 0,
     * and -55 or stronger gives level. Between them, the offset from -100 is multiplied by level -
     * 1 over 45. With level 100, -70 gives 30 * 99 / 45 = 66 and -56 gives 96, so the slope tops
     * out below level.
     */
    private int scaleRssiLevel(int rssi, int level) {

        // A reading of exactly 0 is treated as no signal.
        if (rssi == 0) {
            return 0;
        }

        if (rssi <= WEAK_RSSI_DBM)  {
            return 0;
        }

        if (rssi >= GOOD_RSSI_DBM) {
            return level;
        }

        float inputRange = GOOD_RSSI_DBM - WEAK_RSSI_DBM;
        float outputRange = level - 1;

        return (int)((rssi - WEAK_RSSI_DBM) * outputRange / inputRange);

    } // scaleRssiLevel(int rssi, int level) 終わり

    /**
     * 信号強度取得
     *
     * @param signalStrength 信号強度
     * @param level fix 100
     */
    private int getSignalLevel(SignalStrength signalStrength, int level) {

        // Stays 0 when no usable reading exists, such as a GSM value of 99, which Android uses for
        // an unknown strength.
        int signalLevel = 0;

        if (signalStrength.isGsm()) {
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            if (gsmSignalStrength != 99) {
                // GSM strength is scaled so that 12 reaches the full level. For example, 6 gives 6
                // * 100 / 12 = 50, and values above 12 are cut to 100 by the final clamp.
                signalLevel = (gsmSignalStrength * level) / 12;
            } // if (gsmSignalStrength != 99) 終わり
        } // if (signalStrength.isGsm()) 終わり
        else {

            int cdmaDbm = signalStrength.getCdmaDbm();
            int cdmaEcio = signalStrength.getCdmaEcio();
            int evdoDbm = signalStrength.getEvdoDbm();
            int evdoSnr = signalStrength.getEvdoSnr();

            int cdmaLevel = 0;
            int ecioLevel = 0;
            int evdoLevel = 0;
            int snrLevel = 0;

            // Non-negative readings leave their level at 0. CDMA dBm maps -110 to 0 and -75 to
            // full; for example, -92 gives 18 * 100 / 35 = 51.
            if (cdmaDbm < 0) {
                cdmaLevel = ((cdmaDbm + 110) * level) / 35;
            } // if (cdmaDbm < 0) 終わり

            if (cdmaEcio < 0) {
                // Ec/Io maps -170 to 0 and -90 to full; for example, -130 gives 40 * 100 / 80 =
                // 50.
                ecioLevel = ((cdmaEcio + 170) * level) / 80;
            } // if (cdmaEcio < 0) 終わり

            if (evdoDbm < 0) {
                // EV-DO dBm maps -120 to 0 and -60 to full; for example, -90 gives 30 * 100 / 60 =
                // 50.
                evdoLevel = ((evdoDbm + 120) * level) / 60;
            } // if (evdoDbm < 0) 終わり

            // SNR has no sign check, so 0 gives 0 and 7 gives the full level.
            snrLevel = (evdoSnr * level) / 7;

            // min(cdmaDbm, cdmaEcio)
            if (cdmaLevel < ecioLevel) {
                signalLevel = cdmaLevel;
            } // if (cdmaLevel < ecioLevel) 終わり
            else {
                signalLevel = ecioLevel;
            }

            // min(evdoDbm, evdoSnr)
            if (snrLevel < evdoLevel) {
                evdoLevel = snrLevel;
            } // if (snrLevel < evdoLevel) 終わり

            // The EV-DO level replaces the CDMA one when EV-DO is non-zero and either CDMA is 0 or
            // EV-DO is not higher, so the weaker non-zero reading wins. For example, CDMA 51
            // against EV-DO 50 gives 50.
            if ((evdoLevel != 0) && ((signalLevel == 0) || (signalLevel >= evdoLevel))) {
                signalLevel = evdoLevel;
            } // if ((evdoLevel != 0) && ((signalLevel == 0) || (signalLevel >= evdoLevel))) 終わり

        } // if (signalStrength.isGsm()) else 終わり

        // Readings weaker than the mapped floors give negative values, and strong ones exceed
        // level, so the result is clamped to 0 to level.
        return Math.min(Math.max(signalLevel, 0), level);

    } // getSignalLevel(SignalStrength signalStrength, int level) 終わり

    /**
     * ネットワーク情報伝送
     *
     * @param networkType ネットワーク種別(0: モバイル, 1: WiFi)
     * @param signalLevel 信号レベル
     */
    private void sendNetworkInfo(int networkType, int signalLevel) {

        // The first value is the network type and the second the level, e.g. "1,66".
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(networkType);
        messageBuilder.append(",");
        messageBuilder.append(signalLevel);
        this.sendUnityMessage(NETWORK_INFO_METHOD, messageBuilder.toString());

    } // sendNetworkInfo(int networkType, int signalLevel) 終わり

    public static void RequestPermission(Activity activity, String permissionString) {
        // Always uses request code 1; the answer arrives through the activity's
        // onRequestPermissionsResult.
        activity.requestPermissions(new String[] { permissionString }, PERMISSION_REQUEST_CODE);
    } // RequestPermission(Activity activity, String permissionString) 終わり

    public static void SelectRequestPermission(Activity activity, String permissionString) {
        // Asks only when the permission is not yet granted, so a granted permission produces no
        // dialog and no result callback.
        if (activity.checkSelfPermission(permissionString) != PackageManager.PERMISSION_GRANTED) {
            RequestPermission(activity, permissionString);
        }
    } // SelectRequestPermission(Activity activity, String permissionString) 終わり

    /**
     * バッテリー状態監視
     */
    public void startBatteryInfoListener() {

        // Follows the same flag pattern as the network listener: only the first start registers.
        if (!this.batteryListening) {
            this.batteryListening = true;
            this.registerBatteryReceiver();
        }

    } // startBatteryInfoListener() 終わり

    /**
     * バッテリー状態監視解放
     */
    public void stopBatteryInfoListener() {

        if (this.batteryListening) {
            this.batteryListening = false;
            this.unregisterBatteryReceiver();
        }

    } // stopBatteryInfoListener() 終わり

    /**
     * バッテリー状態監視
     */
    private void registerBatteryReceiver() {

        // As with the network receiver, the flag is set before BatteryRegistrar runs on the UI
        // thread.
        if ((!this.destroyed) && (!this.batteryReceiverRegistered)) {
            this.batteryReceiverRegistered = true;
            this.getActivity().runOnUiThread(new BatteryRegistrar(this));
        }

    } // registerBatteryReceiver() 終わり

    /**
     * バッテリー状態監視解放
     */
    private void unregisterBatteryReceiver() {

        // Does nothing until BatteryRegistrar has created the receiver.
        if ((this.batteryReceiver != null) && (this.batteryReceiverRegistered)) {
            this.batteryReceiverRegistered = false;
            this.getActivity().unregisterReceiver(this.batteryReceiver);
        }

    } // unregisterBatteryReceiver() 終わり

    /**
     * バッテリー信号状態受け取るDelegate
     *
     * @param batteryIntent バッテリー信号
     */
    void reportBatteryInfo(Intent batteryIntent) {

        // Missing extras default to 0. The level is sent as reported, not divided by the scale
        // extra, in the form status,level.
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int batteryLevel  = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(batteryStatus);
        messageBuilder.append(",");
        messageBuilder.append(batteryLevel);
        this.sendUnityMessage(BATTERY_INFO_METHOD, messageBuilder.toString());

    } // reportBatteryInfo(Intent batteryIntent) 終わり

}
