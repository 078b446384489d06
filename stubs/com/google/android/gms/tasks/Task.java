// Stand-in for Google Play services' Task (a sign-in service, not rebuilt): an outcome that is
// already known, a result or an exception.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (this.exception == null) {
            return this.result;
        }
        if (exceptionType.isInstance(this.exception)) {
            throw exceptionType.cast(this.exception);
        }
        throw new IllegalStateException(this.exception);
    }
}
