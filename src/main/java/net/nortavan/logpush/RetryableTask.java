package net.nortavan.logpush;

/**
 * A unit of work that RichHandler runs: attempt is tried again after a RetryableException, and
 * its result goes to onFinished; once the task is given up, the error goes to onGiveUp.
 */
abstract class RetryableTask<T> {
    abstract T attempt(RichHandler handler) throws TaskException;

    abstract String getName();

    abstract void onFinished(T result);

    abstract void onGiveUp(Throwable e);
}
