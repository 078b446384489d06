/*
 * Builds and posts the system notification for a parsed push message. buildNotification reads the
 * app's manifest meta-data once and derives the small icon (getIcon, via getResourceIdFromMetaData
 * and findIdentifier), the title (getTitle) and an optional accent color. It then attaches a tap
 * action that relaunches the app with the incoming extras and chooses a big-text or big-picture
 * style. notify posts the result under one fixed id and briefly wakes the screen through wakeLock.
 * Resource lookups that fail yield 0 (NO_RESOURCE) and fall back to the next choice instead of
 * throwing.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import lombok.NonNull;

class NotificationUtil {
    /**
     * Used both as the notification id and as the PendingIntent request code, so each new push
     * replaces the notification and the tap intent left by the previous one.
     */
    public static final int NOTIFICATION_ID = 0;
    public static final int NO_RESOURCE = 0;
    public static final int DEFAULT_ICON = android.R.drawable.sym_def_app_icon;
    public static final String ICON_KEY = "net.nortavan.logpush.icon";
    public static final String ALPHA_ONLY_ICON_KEY = "net.nortavan.logpush.icon.alphaOnly";
    public static final String ACCENT_COLOR_KEY = "net.nortavan.logpush.accent.color";
    public static final String DEFAULT_ALPHA_ONLY_RESOURCE = "lp_ic_alpha_only";
    /**
     * Search order for icon names: mipmap is tried before drawable.
     */
    public static final String[] ICON_DEF_TYPES = new String[]{"mipmap", "drawable"};
    /**
     * Timeout after which the wake lock taken in notify is released automatically.
     */
    public static final long DEFAULT_WAKELOCK_DURATION_MILLIS = 10000L;
    private static final String TAG = NotificationUtil.class.getSimpleName();

    static Notification buildNotification(@NonNull Context context, @NonNull Intent intent, @NonNull LPMessage message, Bitmap bigPicture) {
        if (context == null) {
            throw new NullPointerException("context");
        } else if (intent == null) {
            throw new NullPointerException("intent");
        } else if (message == null) {
            throw new NullPointerException("message");
        }

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // Stays null if the package lookup fails. getIcon then returns the platform default icon,
        // getTitle falls back to the message title or an empty string, and getAccentColor returns
        // no color.
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.lib.d(TAG, "Can't get ApplicationInfo", e);
        }
        int icon = getIcon(appInfo, context);
        CharSequence title = getTitle(message, pm, appInfo);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification once tapped, and the message text doubles as the
        // content text and the ticker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(icon).setContentTitle(title).setContentText(message.getMessage()).setTicker(message.getMessage()).setAutoCancel(true).setSound(defaultSoundUri);

        Integer accentColor = getAccentColor(appInfo);
        if (accentColor != null)
            builder.setColor(accentColor);

        // May be null when the app has no launch activity; the notification is then posted without
        // a tap action.
        PendingIntent activity = createPendingIntent(context, intent);
        if (activity != null) {
            builder.setContentIntent(activity);
        }

        // Without a picture, the full message is shown as expandable text. With one, the picture
        // fills the expanded view, the message becomes its summary and the picture is also the
        // large icon.
        if (bigPicture == null) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message.getMessage())
                            .setBigContentTitle(title)
            );
        } else {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPicture)
                            .setSummaryText(message.getMessage())
            )
            .setLargeIcon(bigPicture);
        }
        return builder.build();
    }

    private static PendingIntent createPendingIntent(@NonNull Context context, Intent bundlesIntent) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        PackageManager packageManager = context.getPackageManager();
        // The target is the app's own launcher entry, not a fixed activity class.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Logger.user.e(TAG, "getLaunchIntentForPackage(" + context.getPackageName() + ") returns null. Please set a main activity for " + Intent.CATEGORY_INFO + " or " + Intent.CATEGORY_LAUNCHER + " in AndroidManifest.xml.");
            return null;
        }
        // Copies the extras of the incoming intent into the launch intent so the opened activity
        // receives the same payload.
        intent.putExtras(bundlesIntent);
        // FLAG_UPDATE_CURRENT with the fixed request code makes an existing PendingIntent take the
        // new extras instead of keeping the old ones. FLAG_IMMUTABLE stops other apps from
        // altering it.
        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the id from the first resource type that has the name, or 0. For example, for a name
     * that exists only as a drawable, the mipmap lookup returns 0 and the drawable lookup returns
     * its id.
     */
    private static int findIdentifier(@NonNull Resources resources, @NonNull String resourceName, @NonNull String[] defTypes, @NonNull String packageName) {
        if (resources == null)
            throw new NullPointerException("resources");
        if (resourceName == null)
            throw new NullPointerException("name");
        if (defTypes == null)
            throw new NullPointerException("defTypes");
        if (packageName == null)
            throw new NullPointerException("defPackage");
        int resId = NO_RESOURCE;

        for (String defType : defTypes) {
            resId = resources.getIdentifier(resourceName, defType, packageName);
            if (resId != NO_RESOURCE)
                break;
        }
        return resId;
    }

    /**
     * Reads the accent color from meta-data. An Integer is used as is, and a String is parsed by
     * Color.parseColor, so "#FF8800" gives 0xFFFF8800. An unparseable string, any other type or a
     * missing key returns null, and buildNotification then leaves the color unset.
     */
    private static Integer getAccentColor(ApplicationInfo application) {
        Integer color = null;
        if (application != null && application.metaData != null && application.metaData.containsKey(ACCENT_COLOR_KEY)) {
            Object value = application.metaData.get(ACCENT_COLOR_KEY);

            if (value instanceof Integer) {
                color = (Integer)value;
            } else if (value instanceof String) {
                try {
                    color = Color.parseColor((String)value);
                } catch (IllegalArgumentException e) {
                    // no action
                }
            }
        }
        return color;
    }

    /**
     * Picks the small icon: the resource named by the icon meta-data key if found, else the app's
     * own icon, else the platform default. Under the Lollipop condition below, an alpha-only icon
     * overrides that choice when one is found.
     */
    private static int getIcon(ApplicationInfo application, @NonNull Context context) {
        int resId = DEFAULT_ICON;
        if (context == null) {
            throw new NullPointerException("context");
        } else if (application != null) {
            Resources resources = context.getResources();
            // An app with no meta-data at all has none of the icon keys.
            Bundle metaData = application.metaData != null ? application.metaData : Bundle.EMPTY;

            int iconId = getResourceIdFromMetaData(metaData, application.packageName, resources, ICON_DEF_TYPES, ICON_KEY);
            if (iconId != NO_RESOURCE) {
                resId = iconId;
            } else if (application.icon != NO_RESOURCE) {
                resId = application.icon;
            }

            // specify image for if OS version is 5.0 or higher
            boolean isRunningLollipopOrHigherSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean isTargetLollipopOrHigherSdk = application.targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP;
            // Both checks are needed: the alpha-only icon is used only when the device runs
            // Lollipop or later and the app also targets it. The meta-data key is tried first,
            // then a resource named lp_ic_alpha_only.
            if (isRunningLollipopOrHigherSdk && isTargetLollipopOrHigherSdk) {
                int alphaOnlyIconId = getResourceIdFromMetaData(metaData, application.packageName, resources, ICON_DEF_TYPES, ALPHA_ONLY_ICON_KEY);
                if (alphaOnlyIconId != NO_RESOURCE) {
                    resId = alphaOnlyIconId;
                } else {
                    int defaultAlphaOnlyResId = findIdentifier(resources, DEFAULT_ALPHA_ONLY_RESOURCE, ICON_DEF_TYPES, application.packageName);
                    // If no alpha-only resource exists, the icon chosen above is kept.
                    resId = defaultAlphaOnlyResId == NO_RESOURCE ? resId : defaultAlphaOnlyResId;
                }
            }
        }

        return resId;
    }

    /**
     * Resolves a meta-data entry to a resource id. An Integer value is taken as the id itself, a
     * String is looked up by name through findIdentifier, and a missing key or any other type
     * gives 0.
     */
    private static int getResourceIdFromMetaData(@NonNull Bundle metaData, @NonNull String packageName, @NonNull Resources resources, @NonNull String[] defTypes, @NonNull String metaName) {
        if (metaData == null)
            throw new NullPointerException("metaData");
        if (packageName == null)
            throw new NullPointerException("packageName");
        if (resources == null)
            throw new NullPointerException("resources");
        if (defTypes == null)
            throw new NullPointerException("defTypes");
        if (metaName == null)
            throw new NullPointerException("metaDataKey");

        int resId = NO_RESOURCE;
        Object obj = metaData.get(metaName);

        if (obj instanceof Integer) {
            resId = (int) obj;
        } else if (obj instanceof String) {
            resId = findIdentifier(resources, (String) obj, defTypes, packageName);
        }
        return resId;
    }

    /**
     * Title precedence: the message's own title, else the app's label, else an empty string when
     * the app info or its label is unavailable, so the builder never gets null.
     */
    @NonNull
    private static CharSequence getTitle(@NonNull LPMessage message, @NonNull PackageManager pm, ApplicationInfo appInfo) {
        if (message == null)
            throw new NullPointerException("message");
        if (pm == null)
            throw new NullPointerException("manager");
        CharSequence title;

        if (message.getTitle() != null) {
            title = message.getTitle();
        } else if (appInfo == null) {
            title = "";
        } else {
            title = pm.getApplicationLabel(appInfo);
            if (title == null)
                title = "";
        }
        return title;
    }

    static void notify(@NonNull Context context, Notification notification) {
        if (context == null)
            throw new NullPointerException("context");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Failures from posting or from acquiring the wake lock are logged below and not
            // rethrown, so the caller continues.
            try {
                // The fixed id replaces any earlier push notification rather than stacking a new
                // one.
                notificationManager.notify(NOTIFICATION_ID, notification);

                // Runs only after a successful post, since an exception from notify skips it.
                wakeLock(context, DEFAULT_WAKELOCK_DURATION_MILLIS);
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        } else
            Logger.user.w(TAG, "Failed to get NotificationManager");
    }

    /**
     * wakeTime is unboxed when it is passed to acquire, so it must not be null.
     */
    static void wakeLock(@NonNull Context context, Long wakeTime) {
        if (context == null)
            throw new NullPointerException("context");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the timeout
            // releases the lock without an explicit release call.
            powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG).acquire(wakeTime);
        }
    }
}
