package net.nortavan.logpush;

/**
 * Receives the device token once it is known.
 */
public interface OnGetTokenListener {
    void onGetToken(String deviceToken);
}
