package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows a received push as a notification. A big picture is fetched off the main thread first;
 * when it can't be had, the notification shows the text alone.
 */
final class GCMHandler {
    private static final String TAG = GCMHandler.class.getSimpleName();

    void showNotification(Context context, final Intent intent, final LPMessage message) {
        final Context appContext = context.getApplicationContext();
        if (message.getBigPictureUrl() == null) {
            NotificationUtil.notify(appContext, NotificationUtil.buildNotification(appContext, intent, message, null));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bigPicture = fetchBitmap(message.getBigPictureUrl());
                NotificationUtil.notify(appContext, NotificationUtil.buildNotification(appContext, intent, message, bigPicture));
            }
        }, TAG).start();
    }

    private static Bitmap fetchBitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.lib.i(TAG, "Failed to fetch " + url, e);
            return null;
        }
    }
}
