package net.nortavan.logpush;

/**
 * Receives the error message when no device token could be had.
 */
public interface OnErrorTokenListener {
    void onErrorToken(String eMsg);
}
