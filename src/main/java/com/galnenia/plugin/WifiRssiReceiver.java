package com.galnenia.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards each WiFi signal or state change to the manager that owns the registrar.
 */
class WifiRssiReceiver extends BroadcastReceiver
{
    final NetworkRegistrar registrar;

    /**
     * インナー用コンストラクター
     */
    WifiRssiReceiver(NetworkRegistrar registrar)
    {
        this.registrar = registrar;
    } // WifiRssiReceiver() 終わり

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.registrar.manager.reportWifiSignal();
    }

} // WifiRssiReceiver class 終わり
