/*
 * Turns the push payload carried in an Intent's extras into an immutable message value.
 * parse(Intent) hands the extras Bundle to parse(Bundle), which reads the JSON string under the
 * "logpush" key. It pulls each text field through getString with a null default and reads
 * custom_field separately as a nested object. A null intent, bundle or key, invalid JSON, or a
 * payload without push_token is logged and ends in null rather than an exception.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
final class LPMessage {
    private static final String TAG = LPMessage.class.getSimpleName();

    private final String message;
    private final String pushToken;
    private final String launchUrl;
    private final String bigPictureUrl;
    private final String title;
    private final JSONObject customField;

    public LPMessage(String message, String pushToken, String launchUrl, String bigPictureUrl, String title, JSONObject customField) {
        this.message = message;
        this.pushToken = pushToken;
        this.launchUrl = launchUrl;
        this.bigPictureUrl = bigPictureUrl;
        this.title = title;
        this.customField = customField;
    }

    /**
     * Returns the value for key, or defaultValue when org.json throws because the key is absent or
     * unreadable. This way one missing optional field does not abort the whole parse.
     */
    private static String getString(JSONObject obj, String key, String defaultValue) {
        try {
            return obj.getString(key);
        }
        catch (JSONException e) {
            Logger.lib.d(TAG, "Failed to get " + key + ": " + obj);
        }
        return defaultValue;
    }

    @Nullable
    static LPMessage parse(Intent intent) {
        if (intent == null) {
            Logger.lib.v(TAG, "parse() intent is null");
            return null;
        }
        return parse(intent.getExtras());
    }

    @Nullable
    static LPMessage parse(Bundle bundles) {
        if (bundles == null) {
            Logger.lib.v(TAG, "parse() bundle is null");
            return null;
        }
        String logpush = bundles.getString("logpush");
        if (logpush == null) {
            Logger.lib.v(TAG, "parse() logpush is null");
            return null;
        }
        try {
            JSONObject obj = new JSONObject(logpush);

            String pushToken = getString(obj, "push_token", null);
            String message = getString(obj, "message", null);
            String launchUrl = getString(obj, "launch_url", null);
            String bigPictureUrl = getString(obj, "big_picture_url", null);
            String title = getString(obj, "title", null);
            // custom_field is optional: if it is absent or not a JSON object it stays null, and
            // the other fields are still used.
            JSONObject customField = null;
            try {
                customField = obj.getJSONObject("custom_field");
            }
            catch (JSONException e) {
                Logger.lib.v(TAG, "Failed to parse custom_field: " + obj.toString());
            }

            // push_token is the only required field. For example,
            // {"push_token":"abc","message":"hi"} yields a message with text "hi", token "abc" and
            // a null link, picture, title and custom field. Without push_token the method falls
            // through to return null.
            if (pushToken != null) {
                LPMessage lpMessage = new LPMessage(message, pushToken, launchUrl, bigPictureUrl, title, customField);
                Logger.lib.v(TAG, "parsed: " + lpMessage);
                return lpMessage;
            }
        }
        catch (JSONException e) {
            Logger.lib.i(TAG, "logpush key has an invalid JSON: " + logpush, e);
            e.printStackTrace();
        }
        return null;
    }

}
