package net.nortavan.logpush;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Receives the custom_field object of a push that the app was opened with.
 */
public interface CustomFieldHandler {
    void handleCustomField(@NonNull JSONObject customFields);
}
