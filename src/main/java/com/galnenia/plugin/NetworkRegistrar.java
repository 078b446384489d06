/*
 * Runs on the UI thread to register the network watchers for ClientStateManager: a Wi-Fi receiver
 * for RSSI and network-state broadcasts, and a phone listener for cellular signal strengths. Both
 * objects are created on the first run, kept in the manager's fields and reused on later
 * registrations.
 */
package com.galnenia.plugin;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;

class NetworkRegistrar implements Runnable
{
    final ClientStateManager manager;

    /**
     * インナー用コンストラクター
     */
    NetworkRegistrar(ClientStateManager client)
    {
        this.manager = client;
    }

    @Override
    public void run()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        if (this.manager.wifiReceiver == null)
        {
            this.manager.wifiReceiver = new WifiRssiReceiver(this);
        }
        this.manager.getActivity().registerReceiver(this.manager.wifiReceiver, intentFilter);

        if (this.manager.phoneStateListener == null)
        {
            this.manager.phoneStateListener = new SignalStrengthListener(this);
        }

        // LISTEN_SIGNAL_STRENGTHS keeps the listener receiving strength callbacks until the
        // manager listens again with LISTEN_NONE.
        this.manager
                .getTelephonyManager()
                .listen(this.manager.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

    } // run() 終わり

} // NetworkRegistrar class 終わり
