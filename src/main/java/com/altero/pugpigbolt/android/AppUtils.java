/*
 * Static helpers that all read App.getContext() or App.getTheme(), so App must be set up before
 * any of them is called. They cover the build type, dark mode, vibration and notifications.
 * getNotificationPendingIntent builds the tap target that showNotification then attaches to the
 * notification it posts.
 */
package com.altero.pugpigbolt.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.LauncherActivity;

public class AppUtils {

    /**
     * Creating a channel with an id that already exists makes no second channel, so
     * showNotification can create it on every call.
     */
    private static final String NotificationChannelId = "com.altero.pugpigbolt.notifications";

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebugMode() {
        // FLAG_DEBUGGABLE comes from the manifest's debuggable attribute, which debug builds set.
        return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Downloaded configuration bundles are used in release builds; debug builds always run the
     * bundle they were built with.
     */
    public static boolean allowConfigUpdates() {
        return !isDebugMode();
    }

    /**
     * Follows the app's dark-mode setting, and the system's when the app follows the system.
     */
    public static boolean isAppInDarkmode() {
        // Only an explicit app-wide yes or no decides the answer here; follow-system, auto-battery
        // and unspecified fall through to the system setting.
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return true;
            case AppCompatDelegate.MODE_NIGHT_NO:
                return false;
            default:
                // The mask keeps only the night bits of uiMode. For example, 0x21 & 0x30 gives
                // 0x20, which is UI_MODE_NIGHT_YES.
                return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * A short tap of haptic feedback.
     */
    public static void vibrate() {
        Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A device without a vibrator gets no feedback and no error.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect needs API 26; older versions use the long overload, and both give a 20
        // ms pulse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(20);
        }
    }

    /**
     * Opens the launcher with the deep link, marked as coming from a notification of the campaign.
     */
    public static PendingIntent getNotificationPendingIntent(@Nullable Uri deeplink, @Nullable String campaign) {
        Context context = App.getContext();
        // NEW_TASK lets the intent start from outside an activity, and CLEAR_TOP brings an
        // existing launcher to the top of its task, removing the activities above it.
        Intent intent = new Intent(context, LauncherActivity.class)
                .setData(deeplink)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(LauncherActivity.FROM_NOTIFICATION, true)
                .putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, campaign);
        // A distinct request code per link keeps one notification's link from replacing another's.
        int requestCode = deeplink != null ? deeplink.hashCode() : 0;
        // FLAG_UPDATE_CURRENT gives a matching existing PendingIntent the new extras;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts a notification under the id, replacing an earlier one with the same id. A non-null
     * expanded text is shown when the notification is opened out. Nothing is shown while the
     * user does not allow notifications.
     */
    public static void showNotification(Context context, int id, String title, String text, @Nullable String expandedText, @Nullable PendingIntent pendingIntent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Returns before creating the channel, so nothing at all is set up while the user has
        // notifications switched off.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8; earlier versions ignore the builder's channel
            // id.
            notificationManager.createNotificationChannel(new NotificationChannel(NotificationChannelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        BoltTheme theme = App.getTheme();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelId)
                .setSmallIcon(theme.notification_icon_resource_id)
                .setColor(theme.getNotification_icon_colour())
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (expandedText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandedText));
        }

        notificationManager.notify(id, builder.build());
    }
}
