/*
 * Obtains the device's push token as a retryable task. attempt reuses a token that TokenStore
 * already holds for the current Settings. Otherwise it asks InstanceID for a fresh token using the
 * sender id and posts a SendTokenTask through the handler to deliver it. The final result and a
 * give-up error are passed to optional callbacks.
 */
package net.nortavan.logpush;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import lombok.NonNull;

final class GetTokenTask extends RetryableTask<String> {
    private static final String TAG = GetTokenTask.class.getSimpleName();
    private final Function1<String, Void> onFinishedFunc;
    private final Function1<Throwable, Void> onGiveUpFunc;
    private final Settings settings;

    GetTokenTask(@NonNull Settings settings) {
        this(settings, null, null);
        if (settings == null) {
            throw new NullPointerException("settings");
        }
    }

    GetTokenTask(@NonNull Settings settings, Function1<String, Void> onFinishedFunc, Function1<Throwable, Void> onGiveUpFunc) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        this.settings = settings;
        this.onFinishedFunc = onFinishedFunc;
        this.onGiveUpFunc = onGiveUpFunc;
    }

    private static String getGCMToken(Context context, String senderId) throws IOException {
        Logger.lib.v(TAG, "Start getToken()");
        String deviceToken = InstanceID.getInstance(context).getToken(senderId, "GCM");
        Logger.lib.d(TAG, "Got token from InstanceID: " + deviceToken);
        return deviceToken;
    }

    @Override
    public String attempt(RichHandler handler) throws TaskException {
        try {
            Context context = this.settings.getContext();
            String senderId = this.settings.getSenderId();
            String deviceToken = null;
            TokenStore tokenStore = new TokenStore(context);
            // A stored token matching these settings avoids a GCM round trip, and no SendTokenTask
            // is queued for it.
            if (tokenStore.existsToken(this.settings)) {
                Logger.lib.v(TAG, "Token for " + this.settings + " is found. Skipped to try to ask GCM.");
                deviceToken = tokenStore.loadToken();
            } else {
                deviceToken = getGCMToken(context, senderId);
                // Only a newly fetched token is queued for sending. The token is returned without
                // waiting for that task.
                handler.postRetryableTask(new SendTokenTask(tokenStore, this.settings, deviceToken));
            }
            return deviceToken;
        } catch (IOException e) {
            Logger.lib.i(TAG, "Failed to getToken()", e);
            throw new RetryableException(e);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    void onFinished(String result) {
        // Either callback may be null, as with the one-argument constructor. A null callback just
        // drops the result or error.
        if (this.onFinishedFunc != null) {
            this.onFinishedFunc.apply(result);
        }
    }

    @Override
    void onGiveUp(Throwable e) {
        if (this.onGiveUpFunc != null) {
            this.onGiveUpFunc.apply(e);
        }
    }
}
