package net.nortavan.logpush;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs RetryableTasks one at a time on the SDK's own thread, off the main thread. A task that
 * throws RetryableException is tried again after a growing delay, up to MAX_ATTEMPTS attempts;
 * then, or on any other TaskException, it is given up.
 */
final class RichHandler extends Handler {
    private static final String TAG = RichHandler.class.getSimpleName();
    static final int MAX_ATTEMPTS = 5;
    static final long RETRY_DELAY_MILLIS = 2000L;

    RichHandler() {
        super(startThread());
    }

    private static Looper startThread() {
        HandlerThread thread = new HandlerThread("LogPush");
        thread.start();
        return thread.getLooper();
    }

    void postRetryableTask(RetryableTask<?> task) {
        post(() -> run(task, 1));
    }

    private <T> void run(RetryableTask<T> task, int attempt) {
        T result;
        try {
            result = task.attempt(this);
        } catch (RetryableException e) {
            if (attempt < MAX_ATTEMPTS) {
                long delay = RETRY_DELAY_MILLIS << (attempt - 1);
                Logger.lib.i(TAG, task.getName() + " failed, retry in " + delay + " ms: " + e.getMessage());
                postDelayed(() -> run(task, attempt + 1), delay);
                return;
            }
            Logger.lib.i(TAG, task.getName() + " gave up after " + attempt + " attempts", e);
            task.onGiveUp(e);
            return;
        } catch (TaskException e) {
            Logger.lib.i(TAG, task.getName() + " gave up", e);
            task.onGiveUp(e);
            return;
        }
        task.onFinished(result);
    }
}
