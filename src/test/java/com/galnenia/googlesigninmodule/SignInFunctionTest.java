/*
 * Runs the Google sign-in flow end to end under Robolectric. Each test starts sign-in from an
 * activity. answerSignIn then drives the started SignInActivty through its sign-in request and
 * feeds back a result. The test checks what reached the caller: a UnityPlayer log line for the
 * Unity path, or the listener's strings for the native path.
 */
package com.galnenia.googlesigninmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnenia.plugin.GalneniaGameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInFunctionTest {
    /** Follows the started SignInActivty and answers its sign-in request with the given result. */
    private static void answerSignIn(Activity caller, Intent result) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(SignInActivty.class.getName(), started.getComponent().getClassName());
        // setup runs onCreate, which starts the sign-in request that is read next.
        SignInActivty signIn = Robolectric.buildActivity(SignInActivty.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // The WebClientId extra must reach the sign-in client as its server client id.
        assertEquals("web-client-1", request.intent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, result);
        // SignInActivty finishes only after handling a sign-in result, so this confirms the result
        // was taken.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void unitySignInSendsTheAccountToTheUnityObject() throws Exception {
        Activity game = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        // Cleared so that the first UnityPlayer log entry is the sign-in message.
        ShadowLog.clear();
        new SignInFunction().StartSignInWithUnity("Auth", "OnSignIn", "web-client-1", "false");
        answerSignIn(game, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("1077", "token-for-web-client-1")));

        String message = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
        assertTrue(message.startsWith("Auth.OnSignIn("));
        // Strips "Auth.OnSignIn(" and the closing parenthesis to leave the JSON argument.
        JSONObject json = new JSONObject(message.substring("Auth.OnSignIn(".length(), message.length() - 1));
        assertEquals("success", json.getString("result"));
        assertEquals("1077", json.getString("id"));
        assertEquals("token-for-web-client-1", json.getString("idToken"));
    }

    @Test
    public void nativeSignInReportsAFailureOnceOnly() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        new SignInFunction().StartSignInWithNative(game, answers::add, "web-client-1", false);
        // An empty result intent carries no account, so SignInActivty reports a failure.
        answerSignIn(game, new Intent());
        new SignInFunction().callbackToClient("{}"); // the target fires only once

        // Only the first callback reached the listener; the extra callbackToClient call added
        // nothing.
        assertEquals(1, answers.size());
        JSONObject json = new JSONObject(answers.get(0));
        assertEquals("failure", json.getString("result"));
        assertEquals(GoogleSignIn.SIGN_IN_FAILED, json.getInt("statusCode"));
    }
}
