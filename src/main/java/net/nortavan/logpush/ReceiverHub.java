package net.nortavan.logpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Common base of the SDK's receivers: subclasses handle their broadcasts, then call this.
 */
public class ReceiverHub extends BroadcastReceiver {
    private static final String TAG = ReceiverHub.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.lib.v(TAG, "Received " + intent.getAction());
    }
}
