/*
 * Drains the tag queue to the server on RichHandler's thread. Each loop pass reads one batch from
 * LPDbAdapter, posts it to the tags endpoint with the stored token and then deletes that batch;
 * the task ends only when a read comes back empty.
 */
package net.nortavan.logpush;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the queued tag operations with the device token, batch after batch, clearing each batch
 * from the queue once the server has it. Without a token yet, it is tried again later.
 */
final class SendTagsTask extends RetryableTask<Void> {
    private static final String TAG = SendTagsTask.class.getSimpleName();
    private final Settings settings;
    private final LPDbAdapter dbAdapter;
    private final TokenStore tokenStore;

    SendTagsTask(Settings settings, LPDbAdapter dbAdapter, TokenStore tokenStore) {
        this.settings = settings;
        this.dbAdapter = dbAdapter;
        this.tokenStore = tokenStore;
    }

    @Override
    Void attempt(RichHandler handler) throws TaskException {
        // A new formatter for each attempt; the literal Z with a UTC zone writes each Date in UTC,
        // so 18:00 at UTC+9 becomes 09:00Z.
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (QueryResult batch = this.dbAdapter.query(); !batch.isEmpty(); batch = this.dbAdapter.query()) {
            // This is the token that SendTokenTask saved once the server accepted it, so tags wait
            // until then.
            String deviceToken = this.tokenStore.loadToken();
            if (deviceToken == null) {
                // RichHandler retries this up to its attempt limit; on give-up the rows stay
                // queued.
                throw new RetryableException("No device token yet");
            }
            Map<String, Object> set = new HashMap<>();
            for (Map.Entry<String, Object> tag : batch.getSetDeleteTags().getTags().entrySet()) {
                Object value = tag.getValue();
                // Dates become ISO 8601 strings; strings pass unchanged.
                set.put(tag.getKey(), value instanceof Date ? iso8601.format((Date) value) : value);
            }
            Map<String, Object> body = new HashMap<>();
            body.put("token", deviceToken);
            body.put("set", new JSONObject(set));
            body.put("delete", new JSONArray(batch.getSetDeleteTags().getDeleteTags()));
            // send throws on any failure, so the clear below is skipped and the same batch is read
            // again on the next attempt.
            this.settings.send("tags", new JSONObject(body));
            // Clears only up to this batch's last id, so rows past that id stay for the next pass.
            this.dbAdapter.clearUntil(batch.getMaxId());
        }
        return null;
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    void onFinished(Void result) {
        Logger.lib.v(TAG, "Tag queue is empty");
    }

    @Override
    void onGiveUp(Throwable e) {
        Logger.user.w(TAG, "Failed to send tags, they stay queued: " + e.getMessage());
    }
}
