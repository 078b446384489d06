// Stand-in for the anti-cheat engine's client: it scans nothing. initialize reports the start
// through the callback's OnLog and answers 0 (success); the other calls only log.
package com.wellbia.xigncode;

import android.content.Context;
import android.util.Log;

public class XigncodeClient {
    private static final String TAG = "XigncodeClient";
    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Context context, String license, String param, XigncodeClientSystem.Callback callback) {
        callback.OnLog("initialized for " + context.getPackageName());
        return 0;
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
    }
}
