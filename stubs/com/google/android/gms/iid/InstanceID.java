// Stand-in for GCM's InstanceID (not served): makes a random token on this machine for each
// sender id and scope, and keeps it for this app instance. A sender id is a project number, so
// one that is not all digits gets no token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        this.tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (!authorizedEntity.matches("[0-9]+")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = this.tokens.getString(key, null);
        if (token == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder(authorizedEntity).append(':');
            for (byte b : random) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            this.tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
