// Stand-in for Google sign-in's account (a sign-in service, not rebuilt): the signed-in user's id
// and the id token issued for the requested client id.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String idToken;

    public GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return this.id;
    }

    public String getIdToken() {
        return this.idToken;
    }
}
