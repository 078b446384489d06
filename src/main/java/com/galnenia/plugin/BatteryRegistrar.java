/*
 * Registers the battery receiver for battery-change broadcasts. ClientStateManager posts this to
 * the UI thread; the first run creates the shared receiver, and later registrations, such as after
 * a resume, reuse it.
 */
package com.galnenia.plugin;

import android.content.Intent;
import android.content.IntentFilter;

class BatteryRegistrar implements Runnable
{
    final ClientStateManager manager;

    /**
     * インナー用コンストラクター
     */
    BatteryRegistrar(ClientStateManager client)
    {
        this.manager = client;
    }

    @Override
    public void run()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        if (this.manager.batteryReceiver == null)
        {
            this.manager.batteryReceiver = new BatteryInfoReceiver(this);
        }
        this.manager.getActivity().registerReceiver(this.manager.batteryReceiver, intentFilter);

    } // run() 終わり

} // BatteryRegistrar class 終わり
