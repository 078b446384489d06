/*
 * Starts a sign-in screen (SignInActivty) for either a native caller or a Unity caller and later
 * hands its JSON result back to whoever asked. Both start methods pass the web client id and a
 * debug flag to the activity as intent extras. The caller's target is kept in static fields, so it
 * outlives this instance; callbackToClient reads it and then clears it. A start call must come
 * before callbackToClient, or there is no target and the result is dropped.
 */
package com.galnenia.googlesigninmodule;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SignInFunction {
    private static String callBackFunctionName = null;
    private static String callBackObjectName = null;
    private static SignInCallbackWithNative callback = null;
    private static boolean isDebug = false;

    public interface SignInCallbackWithNative {
        void signInCallback(String str);
    }

    public void StartSignInWithNative(Activity act, SignInCallbackWithNative nativeCallback, String webClientId, boolean flg) {
        Intent intent = new Intent(act, SignInActivty.class);
        intent.putExtra("WebClientId", webClientId);
        isDebug = flg;
        intent.putExtra("IsDebug", isDebug);
        act.startActivity(intent);
        callback = nativeCallback;
    }

    public void StartSignInWithUnity(String callbackObjectName, String callbackFunctionName, String webClientId, String flg) {
        callBackObjectName = callbackObjectName;
        callBackFunctionName = callbackFunctionName;
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, SignInActivty.class);
        intent.putExtra("UnityCallbackObjectName", callbackObjectName);
        intent.putExtra("UnityCallbackFunctionName", callbackFunctionName);
        if (flg.equals("true")) {
            intent.putExtra("IsDebug", true);
            isDebug = true;
        }
        intent.putExtra("IsDebug", isDebug);
        intent.putExtra("WebClientId", webClientId);
        act.startActivity(intent);
    }

    /**
     * Delivers to the Unity target first, then the native one. Each target is cleared after use,
     * so one registration receives at most one result.
     */
    void callbackToClient(String json) {
        if (isDebug) {
            Log.i("Auth", "callbackToClient:" + json);
        }
        if (callBackObjectName != null && callBackFunctionName != null) {
            if (isDebug) {
                Log.i("Auth", "ObjectName:" + callBackObjectName + " Func:" + callBackFunctionName);
            }
            UnityPlayer.UnitySendMessage(callBackObjectName, callBackFunctionName, json);
            callBackObjectName = null;
            callBackFunctionName = null;
        }
        if (callback != null) {
            callback.signInCallback(json);
            callback = null;
        }
    }
}
