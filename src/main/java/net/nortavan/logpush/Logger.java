/*
 * Two fixed loggers that write to the Android log, each under its own log tag, prefixing every
 * message with the caller's tag.
 */
package net.nortavan.logpush;

import android.util.Log;

/**
 * lib logs the SDK's own workings; user logs what the app's developer has to act on.
 */
final class Logger {
    /**
     * The name is the Android log tag; the tag argument only goes into the message text, as "tag:
     * msg".
     */
    static final Logger lib = new Logger("LogPush.lib");
    static final Logger user = new Logger("LogPush");

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    void v(String tag, String msg) {
        Log.v(this.name, tag + ": " + msg);
    }

    void d(String tag, String msg) {
        Log.d(this.name, tag + ": " + msg);
    }

    void d(String tag, String msg, Throwable e) {
        Log.d(this.name, tag + ": " + msg, e);
    }

    void i(String tag, String msg) {
        Log.i(this.name, tag + ": " + msg);
    }

    void i(String tag, String msg, Throwable e) {
        Log.i(this.name, tag + ": " + msg, e);
    }

    void w(String tag, String msg) {
        Log.w(this.name, tag + ": " + msg);
    }

    void e(String tag, String msg) {
        Log.e(this.name, tag + ": " + msg);
    }

    /**
     * The message is the throwable's string form, and the stack trace is logged with it.
     */
    void e(String tag, Throwable e) {
        Log.e(this.name, tag + ": " + e, e);
    }
}
