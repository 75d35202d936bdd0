/*
 * The counters live in UserDefaults.settings under two keys, so they survive restarts. trackLaunch
 * adds one launch at each start. addTimeInteracted adds reading time and checks both thresholds. A
 * request also needs a foreground activity from App, and both counters are removed before the Play
 * flow is asked for.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.content.SharedPreferences;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a Play Store review through the in-app review flow once the reader has launched the
 * app a few times and spent a while reading. The counts then start again, so a later request
 * needs as much use again; Play itself decides whether the review card is shown.
 */
public class ReviewManager {

    private static final String LaunchCountKey = "com.altero.pugpigbolt.review.launchcount";
    private static final String TimeInteractedKey = "com.altero.pugpigbolt.review.timeinteracted";

    private static final int LaunchesBeforeReview = 5;
    /**
     * Ten minutes in milliseconds, 600000.
     */
    private static final long TimeInteractedBeforeReview = 10 * 60 * 1000L;

    public static void trackLaunch() {
        SharedPreferences settings = UserDefaults.settings;
        settings.edit().putInt(LaunchCountKey, settings.getInt(LaunchCountKey, 0) + 1).apply();
    }

    /**
     * Adds reading time, in milliseconds, and asks for a review when enough use has built up.
     */
    public static void addTimeInteracted(long milliseconds) {
        SharedPreferences settings = UserDefaults.settings;
        // Negative durations add nothing.
        long timeInteracted = settings.getLong(TimeInteractedKey, 0L) + Math.max(0L, milliseconds);
        settings.edit().putLong(TimeInteractedKey, timeInteracted).apply();

        Activity activity = App.foregroundActivity();
        // The new time is saved even when returning here. For example, 5 launches and 600000 ms
        // pass both thresholds, while 4 launches wait for one more launch.
        if (activity == null || activity.isFinishing()
                || settings.getInt(LaunchCountKey, 0) < LaunchesBeforeReview
                || timeInteracted < TimeInteractedBeforeReview) {
            return;
        }

        // Resetting before the asynchronous request means a failed or unshown flow still needs a
        // full new round of use.
        settings.edit().remove(LaunchCountKey).remove(TimeInteractedKey).apply();

        com.google.android.play.core.review.ReviewManager playReviewManager = ReviewManagerFactory.create(activity);
        playReviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Play may complete the flow without showing anything, and this code cannot tell.
                playReviewManager.launchReviewFlow(activity, task.getResult());
            } else {
                App.getLog().d("ReviewManager: review flow unavailable - %s", task.getException());
            }
        });
    }
}
