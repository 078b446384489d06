/*
 * Creates a LogPush and starts its token fetch.
 */
package net.nortavan.logpush;

/**
 * Entry point of the LogPush SDK.
 */
public final class LogPushManager {
    private LogPushManager() {
    }

    public static LogPush initialize(LogPushParams params) {
        // Each call makes a new RichHandler, and so a new thread.
        LogPush logPush = new LogPush(params, new Settings(params), new RichHandler());
        logPush.start();
        return logPush;
    }
}
