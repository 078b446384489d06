/*
 * Receives push broadcasts. A registration broadcast that reports the app as unregistered clears
 * the stored token, and a GCM data message that parses into an LPMessage with message text is
 * shown as a notification. Other GCM message types and non-GCM intents are only logged, and the
 * parent ReceiverHub.onReceive runs after either branch.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMReceiver extends ReceiverHub {
    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String UNREGISTERED = "unregistered";
    private static final String TAG = GCMReceiver.class.getSimpleName();

    private void handleRegistrationIntent(Context context, Intent intent) {
        // Registration broadcasts without the "unregistered" extra leave the stored token as is.
        if (intent.getStringExtra(UNREGISTERED) == null) {
            return;
        }
        TokenStore store = new TokenStore(context);
        Logger.lib.i(TAG, "Received unregistered. Token will be cleared.");
        store.clearToken();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            handleRegistrationIntent(context, intent);
        } else {
            try {
                String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
                if (messageType != null) {
                    switch (messageType) {
                        case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                            Logger.lib.v(TAG, "intent:" + intent.getExtras());
                            LPMessage lpMessage = LPMessage.parse(intent);
                            // A message that fails to parse or has no message text is dropped
                            // without a notification.
                            if (lpMessage != null && lpMessage.getMessage() != null) {
                                new GCMHandler().showNotification(context, intent, lpMessage);
                                break;
                            }
                            break;
                        default:
                            Logger.lib.v(TAG, "Unhandled GCM messageType: " + messageType);
                            break;
                    }
                } else {
                    Logger.lib.v(TAG, "Non GCM message");
                }
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        }
        super.onReceive(context, intent);
    }
}
