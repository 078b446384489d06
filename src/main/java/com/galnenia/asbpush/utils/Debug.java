/*
 * Writes debug messages to the Android log under the SDK's log tag.
 */
package com.galnenia.asbpush.utils;

public class Debug
{
    public static void Log(String message)
    {
        android.util.Log.d(AP_Constants.LOG_TAG, message);
    }
}
