package com.galnenia.asbpush.utils;

/**
 * Receives the result of an HttpTask on the main thread.
 */
public interface SdkHttpListener
{
    void onResponse(String result);
}
