package com.galnenia.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards each battery change to the manager that owns the registrar.
 */
class BatteryInfoReceiver extends BroadcastReceiver
{
    final BatteryRegistrar registrar;

    /**
     * インナー用コンストラクター
     */
    BatteryInfoReceiver(BatteryRegistrar registrar)
    {
        this.registrar = registrar;
    } // BatteryInfoReceiver() 終わり

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.registrar.manager.reportBatteryInfo(intent);
    }

} // BatteryInfoReceiver class 終わり
