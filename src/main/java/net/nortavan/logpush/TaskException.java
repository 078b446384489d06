package net.nortavan.logpush;

/**
 * A task failed; RichHandler gives it up.
 */
class TaskException extends Exception {
    TaskException(String message) {
        super(message);
    }

    TaskException(Throwable cause) {
        super(cause);
    }
}
