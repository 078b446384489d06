/*
 * Phone state listener that passes each cellular signal-strength change to the ClientStateManager
 * reached through its NetworkRegistrar. The manager scales the reading and sends it to Unity only
 * while a mobile network is active.
 */
package com.galnenia.plugin;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener extends PhoneStateListener
{
    final NetworkRegistrar registrar;

    /**
     * インナー用コンストラクター
     */
    SignalStrengthListener(NetworkRegistrar registrar)
    {
        this.registrar = registrar;
    } // SignalStrengthListener() 終わり

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        this.registrar.manager.reportSignalStrength(signalStrength);

        super.onSignalStrengthsChanged(signalStrength);
    }

} // SignalStrengthListener class 終わり
