/*
 * Stores the accepted device token, together with the settings it was sent with, in private shared
 * preferences.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device token that the LogPush server accepted, with the settings it was sent for.
 */
final class TokenStore {
    private static final String PREFERENCES = "net.nortavan.logpush.token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SETTINGS = "settings";

    private final SharedPreferences preferences;

    TokenStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    boolean existsToken(Settings settings) {
        // True only when a token is stored and the stored settings string matches; a changed
        // applicationId, senderId or baseUrl gives false.
        return loadToken() != null && settings.toString().equals(this.preferences.getString(KEY_SETTINGS, null));
    }

    String loadToken() {
        return this.preferences.getString(KEY_TOKEN, null);
    }

    void saveToken(Settings settings, String token) {
        // commit writes both values synchronously before returning.
        this.preferences.edit().putString(KEY_TOKEN, token).putString(KEY_SETTINGS, settings.toString()).commit();
    }

    void clearToken() {
        // Removes every key in this preferences file, the token and the settings alike.
        this.preferences.edit().clear().commit();
    }
}
