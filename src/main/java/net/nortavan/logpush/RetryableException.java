package net.nortavan.logpush;

/**
 * A task failed for a passing reason; RichHandler tries it again later.
 */
class RetryableException extends TaskException {
    RetryableException(String message) {
        super(message);
    }

    RetryableException(Throwable cause) {
        super(cause);
    }
}
