/*
 * Runs one Google sign-in for a caller and reports how it ended. onCreate builds sign-in options
 * from the WebClientId and IsDebug extras and starts the sign-in screen at once. onActivityResult
 * turns the answer into a JSON string, passes it to SignInFunction.callbackToClient and finishes,
 * so the activity lives for only one request.
 */
package com.galnenia.googlesigninmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Google sign-in asking for an id token for the WebClientId extra, hands the outcome as JSON
 * to SignInFunction.callbackToClient and finishes.
 */
public class SignInActivty extends Activity {
    /**
     * Request code that lets onActivityResult tell the sign-in answer apart from any other result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Gates only the info logs; the JSON error log is written either way.
     */
    private boolean isDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String webClientId = getIntent().getStringExtra("WebClientId");
        isDebug = getIntent().getBooleanExtra("IsDebug", false);
        if (isDebug) {
            Log.i("Auth", "SignIn start WebClientId:" + webClientId);
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code returns here, with no callback and without finishing.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            try {
                // getResult throws ApiException when no account came back; the tests show an empty
                // result intent ending as a failure with SIGN_IN_FAILED.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                json.put("result", "success");
                json.put("id", account.getId());
                json.put("idToken", account.getIdToken());
            } catch (ApiException e) {
                if (isDebug) {
                    Log.i("Auth", "SignIn failed statusCode:" + e.getStatusCode());
                }
                json.put("result", "failure");
                json.put("statusCode", e.getStatusCode());
            }
        } catch (JSONException e) {
            Log.e("Auth", "SignIn result", e);
        }
        // The JSON is handed on even if a put failed, holding whatever was added before that.
        new SignInFunction().callbackToClient(json.toString());
        finish();
    }
}
