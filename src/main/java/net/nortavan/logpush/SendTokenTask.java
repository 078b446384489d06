/*
 * Registers a device token with the server and, once it is accepted, stores it so SendTagsTask can
 * use it.
 */
package net.nortavan.logpush;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Registers a newly fetched device token with the LogPush server and stores it once accepted.
 */
final class SendTokenTask extends RetryableTask<Void> {
    private static final String TAG = SendTokenTask.class.getSimpleName();
    private final TokenStore tokenStore;
    private final Settings settings;
    private final String deviceToken;

    SendTokenTask(TokenStore tokenStore, Settings settings, String deviceToken) {
        this.tokenStore = tokenStore;
        this.settings = settings;
        this.deviceToken = deviceToken;
    }

    @Override
    Void attempt(RichHandler handler) throws TaskException {
        // send throws on a failed or non-2xx reply, so the save below runs only after the server
        // accepted the token; 5xx replies and I/O errors are retried by RichHandler.
        this.settings.send("devices", new JSONObject(Collections.singletonMap("token", this.deviceToken)));
        this.tokenStore.saveToken(this.settings, this.deviceToken);
        return null;
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    void onFinished(Void result) {
        Logger.lib.i(TAG, "Token is registered");
    }

    @Override
    void onGiveUp(Throwable e) {
        // The token is not stored in this case, so queued tags keep waiting.
        Logger.user.w(TAG, "Failed to register the device token: " + e.getMessage());
    }
}
