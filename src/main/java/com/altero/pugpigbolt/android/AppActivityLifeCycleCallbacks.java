/*
 * Every activity start raises a count and every stop lowers it, so the foreground callback fires
 * only when the count goes between zero and one. The inForeground flag keeps each change from
 * being reported twice in a row. The foreground and topmost activities are written into App's
 * shared state from these callbacks and cleared only by the activity that set them.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Follows the app's activities: keeps App's foreground activity (the resumed one) and topmost
 * activity (the latest shown, still set while it is paused under a dialog or another app) up to
 * date, and reports true when the app comes to the foreground (its first activity starts) and
 * false when it goes to the background (its last activity stops).
 */
public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final IRunnableWith<Boolean> onForegroundChanged;
    /**
     * Activities now between onActivityStarted and onActivityStopped; it is kept from going below
     * zero.
     */
    private int startedActivities = 0;
    /**
     * Last state reported, so a second activity starting while the app is visible reports nothing
     * again.
     */
    private boolean inForeground = false;

    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> onForegroundChanged) {
        this.onForegroundChanged = onForegroundChanged;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        App.setTopmostActivity(activity);
        startedActivities++;
        if (!inForeground) {
            inForeground = true;
            onForegroundChanged.run(true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        App.setForegroundActivity(activity);
        // Set here too because an activity that was only paused resumes without a new start.
        App.setTopmostActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Clears only when this activity is still recorded, so a late pause never erases another
        // activity that has already resumed.
        if (App.foregroundActivity() == activity) {
            App.setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // A configuration change restarts the activity at once, so it is no trip to the background.
        startedActivities = Math.max(0, startedActivities - 1);
        // During a rotation the count goes from 1 to 0 with no report, and the restart goes from 0
        // to 1 with inForeground still true, so neither change is reported.
        if (startedActivities == 0 && inForeground && !activity.isChangingConfigurations()) {
            inForeground = false;
            onForegroundChanged.run(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The topmost activity survives a stop and is dropped only when that same activity is
        // destroyed.
        if (App.topmostActivity() == activity) {
            App.setTopmostActivity(null);
        }
    }
}
