/*
 * Immutable bundle of settings for push handling, built through the Lombok builder. The activity,
 * application id, secret key, sender id and environment are required and checked in the
 * constructor. The base URL, custom field handler and both token listeners may be left null.
 */
package net.nortavan.logpush;

import android.app.Activity;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Builder
public final class LogPushParams {
    @NonNull
    @Getter
    private final Activity activity;
    @NonNull
    @Getter
    private final String applicationId;
    @NonNull
    @Getter
    private final String secretKey;
    @NonNull
    @Getter
    private final String senderId;
    @NonNull
    @Getter
    private final LPEnvironment environment;
    /**
     * Initialized in place and final, so it is not a constructor argument, cannot be set through
     * the builder and is always true.
     */
    @Getter
    private final boolean setDeviceTag = true;
    @Getter
    private final String baseUrl;
    @Getter
    private final CustomFieldHandler customFieldHandler;
    @Getter
    private final OnGetTokenListener onGetTokenListener;
    @Getter
    private final OnErrorTokenListener onErrorTokenListener;

    /**
     * Package-private, so instances come from the builder. A null required argument throws
     * NullPointerException naming that argument before any field is assigned.
     */
    LogPushParams(@NonNull Activity activity, @NonNull String applicationId, @NonNull String secretKey, @NonNull String senderId, @NonNull LPEnvironment environment, String baseUrl, CustomFieldHandler customFieldHandler, OnGetTokenListener onGetTokenListener, OnErrorTokenListener onErrorTokenListener) {
        if (activity == null)
            throw new NullPointerException("activity");
        if (applicationId == null)
            throw new NullPointerException("applicationId");
        if (secretKey == null)
            throw new NullPointerException("secretKey");
        if (senderId == null)
            throw new NullPointerException("senderId");
        if (environment == null)
            throw new NullPointerException("environment");
        this.activity = activity;
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.senderId = senderId;
        this.environment = environment;
        this.baseUrl = baseUrl;
        this.customFieldHandler = customFieldHandler;
        this.onGetTokenListener = onGetTokenListener;
        this.onErrorTokenListener = onErrorTokenListener;
    }
}
