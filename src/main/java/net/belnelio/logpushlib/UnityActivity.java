/*
 * Hosts the Unity player and connects it to a push client from net.nortavan.logpush. onCreate
 * reads the app id, secret key, sender id and debug switch from manifest meta-data, builds the
 * client once those three are present, and keeps it in a static field. The static tag methods,
 * callable from Unity, forward to that field, and onNewIntent hands later intents to it. Events
 * from the client go the other way, as UnitySendMessage calls to the object "LogPush".
 */
package net.belnelio.logpushlib;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Date;

import net.nortavan.logpush.CustomFieldHandler;
import net.nortavan.logpush.LPEnvironment;
import net.nortavan.logpush.LogPush;
import net.nortavan.logpush.LogPushManager;
import net.nortavan.logpush.LogPushParams;
import net.nortavan.logpush.OnErrorTokenListener;
import net.nortavan.logpush.OnGetTokenListener;

import org.json.JSONObject;

/**
 * Unity host activity that sets up the push client from manifest meta-data and relays token and
 * custom-field events to the Unity object "LogPush". The static helpers below all use mLogPush, which
 * onCreate sets only when it completes initialization; while it is null they do nothing and GetToken
 * returns null.
 */
public class UnityActivity extends UnityPlayerNativeActivity {
    private static boolean debugMode = false;
    /**
     * Static, so the tag helpers can reach the client without an activity instance. Each onCreate
     * that passes the meta-data check replaces it.
     */
    private static LogPush mLogPush = null;

    /**
     * Logs each extra as key = value using Bundle.get, so values print with their own toString. A
     * null bundle logs one line instead.
     */
    private void DebugShowBundle(Bundle bundle) {
        if (bundle == null) {
            Log.d("logpush", "[LOGPUSH] Bundle is null");
            return;
        }
        Log.d("logpush", "[LOGPUSH] Bundle log");
        for (String key : bundle.keySet()) {
            Log.d("logpush", "> " + key + " = " + bundle.get(key));
        }
    }

    public static String GetToken() {
        return mLogPush != null ? mLogPush.getToken() : null;
    }

    /**
     * Tag calls made before onCreate finishes setup, or after it returned early, are logged in
     * debug mode but otherwise dropped.
     */
    public static void SetTag(String key, String value) {
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] SetTag key : " + key + " value : " + value);
        }
        if (mLogPush != null) {
            mLogPush.setTag(key, value);
        }
    }

    public static void DeleteTag(String key) {
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] DeleteTag key : " + key);
        }
        if (mLogPush != null) {
            mLogPush.deleteTag(key);
        }
    }

    public static void SetTagWithCurrentTime(String key) {
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] SetTagWithCurrentTime key : " + key);
        }
        if (mLogPush != null) {
            mLogPush.setTagWithCurrentTime(key);
        }
    }

    public static void SetTagWithDate(String key, double unixTime) {
        // unixTime is in seconds. The cast drops any fraction before scaling to milliseconds, e.g.
        // 1.9 becomes 1 and then a Date 1000 ms after the epoch.
        Date date = new Date(((long) unixTime) * 1000);
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] SetTagWithDate key : " + key + " date : " + date.toString());
        }
        if (mLogPush != null) {
            mLogPush.setTag(key, date);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationInfo appInfo = null;
        try {
            // Without GET_META_DATA, appInfo.metaData is not filled in.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("logpush", "exeption", e);
        }
        // A missing debug key reads as false; so does a manifest with no meta-data at all.
        if (appInfo.metaData == null) {
            appInfo.metaData = new Bundle();
        }
        debugMode = appInfo.metaData.getBoolean("net.belnelio.logpush.debug");
        String appId = appInfo.metaData.getString("net.belnelio.logpush.appId");
        String secretKey = appInfo.metaData.getString("net.belnelio.logpush.secretKey");
        // Unlike the other keys, the sender id is read without the net.belnelio.logpush prefix.
        String senderId = appInfo.metaData.getString("senderId");
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] LogPush onCreate");
        }
        // Any missing value stops setup here, before the client is built, so this call does not
        // assign mLogPush.
        if (appId == null || secretKey == null || senderId == null) {
            Log.e("logpush", "[LOGPUSH] appId or secretKey or senderId are null");
            return;
        }
        // Meta-data values carry an "id:" prefix so they are kept as strings
        appId = appId.replace("id:", "");
        // replace removes every occurrence, e.g. "id:12345" becomes "12345". The secret key is
        // passed on unchanged.
        senderId = senderId.replace("id:", "");
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] appId : " + appId);
            Log.d("logpush", "[LOGPUSH] secretKey is set");
            Log.d("logpush", "[LOGPUSH] senderId : " + senderId);
        }
        // The debug switch also picks the backend environment: Development when on, Production
        // otherwise. Each listener below only relays its payload as a string to a fixed method on
        // the Unity "LogPush" object: ReceiveCustomField, ReceiveDeviceToken or DeviceTokenError.
        mLogPush = LogPushManager.initialize(LogPushParams.builder().activity(this).applicationId(appId).secretKey(secretKey).senderId(senderId).environment(debugMode ? LPEnvironment.Development : LPEnvironment.Production).customFieldHandler(new CustomFieldHandler() {
            @Override
            public void handleCustomField(@NonNull JSONObject customFields) {
                if (UnityActivity.debugMode) {
                    Log.d("logpush", "[LOGPUSH] customField: " + customFields);
                }
                UnityPlayer.UnitySendMessage("LogPush", "ReceiveCustomField", customFields.toString());
            }
        }).onGetTokenListener(new OnGetTokenListener() {
            @Override
            public void onGetToken(String deviceToken) {
                if (UnityActivity.debugMode) {
                    Log.d("logpush", "[LOGPUSH] deviceToken: " + deviceToken);
                }
                UnityPlayer.UnitySendMessage("LogPush", "ReceiveDeviceToken", deviceToken);
            }
        }).onErrorTokenListener(new OnErrorTokenListener() {
            @Override
            public void onErrorToken(String eMsg) {
                if (UnityActivity.debugMode) {
                    Log.d("logpush", "[LOGPUSH] onErrorToken: " + eMsg);
                }
                UnityPlayer.UnitySendMessage("LogPush", "DeviceTokenError", eMsg);
            }
        }).build());
        mLogPush.setDeviceTags();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras are dumped only in debug mode because every key and value goes to the log.
        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] We called onNewIntent");
            DebugShowBundle(intent.getExtras());
        }
        // Forwards every new intent to the push client, once it is set up.
        if (mLogPush != null) {
            mLogPush.onNewIntent(intent);
        }
    }
}
