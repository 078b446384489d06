/*
 * Client object that apps use to learn the device token and manage push tags. start posts the
 * token fetch to the SDK's RichHandler. Each tag call posts a database write and then a
 * SendTagsTask to the same handler, whose single thread runs them in posting order, so the write
 * is always stored before that task reads the queue. Sending needs the token that TokenStore
 * holds, so tags set early wait in the queue until it exists.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.Locale;

/**
 * The push client that LogPushManager.initialize returns. Tag operations are queued in
 * LPDbAdapter on the SDK's thread and then sent to the server with the device token.
 */
public final class LogPush {
    private static final String TAG = LogPush.class.getSimpleName();
    private final LogPushParams params;
    private final Settings settings;
    private final RichHandler handler;
    private final LPDbAdapter dbAdapter;
    private final TokenStore tokenStore;
    /**
     * Null until the token callback runs; volatile, so a value written on the handler's thread is
     * seen by getToken on any other thread.
     */
    private volatile String token;

    LogPush(LogPushParams params, Settings settings, RichHandler handler) {
        this.params = params;
        this.settings = settings;
        this.handler = handler;
        this.dbAdapter = new LPDbAdapter(settings.getContext());
        this.tokenStore = new TokenStore(settings.getContext());
    }

    /**
     * Asks for the device token; it goes to onGetTokenListener, or the error to
     * onErrorTokenListener once the SDK gives up.
     */
    void start() {
        this.handler.postRetryableTask(new GetTokenTask(this.settings, new Function1<String, Void>() {
            @Override
            public Void apply(String deviceToken) {
                // Cached before the listener is told, so getToken already returns it inside
                // onGetToken.
                token = deviceToken;
                if (params.getOnGetTokenListener() != null) {
                    params.getOnGetTokenListener().onGetToken(deviceToken);
                }
                return null;
            }
        }, new Function1<Throwable, Void>() {
            @Override
            public Void apply(Throwable e) {
                // Logged on the user log whether or not an error listener is set.
                Logger.user.e(TAG, e);
                if (params.getOnErrorTokenListener() != null) {
                    params.getOnErrorTokenListener().onErrorToken(e.getMessage());
                }
                return null;
            }
        }));
    }

    public String getToken() {
        return this.token;
    }

    public void setTag(final String name, final String value) {
        queue(new Runnable() {
            @Override
            public void run() {
                dbAdapter.addTag(name, value);
            }
        });
    }

    public void setTag(final String name, final Date value) {
        queue(new Runnable() {
            @Override
            public void run() {
                dbAdapter.addTag(name, value);
            }
        });
    }

    /**
     * The time is taken at the call, not when the queued write runs.
     */
    public void setTagWithCurrentTime(String name) {
        setTag(name, new Date());
    }

    public void deleteTag(final String name) {
        queue(new Runnable() {
            @Override
            public void run() {
                dbAdapter.addDeleteTag(name);
            }
        });
    }

    private void queue(Runnable operation) {
        // Each call posts its own send task; when an earlier one has already drained the queue,
        // the later one finds it empty and ends at once.
        this.handler.post(operation);
        this.handler.postRetryableTask(new SendTagsTask(this.settings, this.dbAdapter, this.tokenStore));
    }

    /**
     * Tags that describe the device and the app.
     */
    public void setDeviceTags() {
        // Does nothing unless the params asked for device tags.
        if (!this.params.isSetDeviceTag()) {
            return;
        }
        Context context = this.settings.getContext();
        setTag("os_version", Build.VERSION.RELEASE);
        setTag("device_model", Build.MODEL);
        setTag("language", Locale.getDefault().getLanguage());
        // If the package info can't be found, only app_version is dropped and logged at debug
        // level; the other three tags are already queued.
        try {
            setTag("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.lib.d(TAG, "Can't get the app version", e);
        }
    }

    /**
     * Hands the custom field of the push that the intent carries to customFieldHandler.
     */
    public void onNewIntent(Intent intent) {
        LPMessage message = LPMessage.parse(intent);
        // Nothing happens when parse gives null, when the push has no custom field, or when no
        // handler is set.
        if (message != null && message.getCustomField() != null && this.params.getCustomFieldHandler() != null) {
            this.params.getCustomFieldHandler().handleCustomField(message.getCustomField());
        }
    }
}
