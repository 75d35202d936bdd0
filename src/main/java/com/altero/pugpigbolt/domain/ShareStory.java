/*
 * Opens the share sheet or the calendar insert screen for a story, always from the app's topmost
 * activity inside App.runOnMainThread. For sharing, it remembers the story in a static field and
 * registers, once per process, a receiver for the broadcast the chooser sends with the app that
 * was picked, which is then reported to analytics. Calendar insertion needs no callback and only
 * logs when no app can handle it.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;

/**
 * Shares a story's link through the system share sheet, and offers a story that describes an
 * event to the calendar. Both may be called from any thread.
 */
public class ShareStory {
    /**
     * Action of the chooser's callback broadcast. The pending intent is limited to this package
     * and the receiver is registered as not exported.
     */
    private static final String ACTION_SHARED = "com.altero.pugpigbolt.domain.ShareStory.SHARED";

    // The story of the share sheet last opened; the sheet reports the app chosen for it.
    private static Story sharedStory;
    /**
     * Set once and never unregistered, so it stays registered with the application context.
     */
    private static BroadcastReceiver sharedReceiver;

    public void shareItem(Story story) {
        String url = story.getShareUrl();
        // A story with no share URL opens nothing and is not tracked.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        App.runOnMainThread(() -> {
            Activity activity = App.topmostActivity();
            // With no activity in front, the request is dropped without notice.
            if (activity == null) {
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, story.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, url);

            // A second share replaces this value, so the broadcast credits the story whose sheet
            // was opened last.
            sharedStory = story;
            registerSharedReceiver();
            // FLAG_MUTABLE lets the chooser add EXTRA_CHOSEN_COMPONENT to the broadcast, and
            // FLAG_UPDATE_CURRENT reuses one pending intent for every share.
            PendingIntent chosen = PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_SHARED).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            App.getAnalytics().trackShareOpened(story.getFeedId(), story, story.indexInTimeline);
            // The IntentSender fires only when the user picks a target, so trackShare follows
            // trackShareOpened only after a choice.
            activity.startActivity(Intent.createChooser(send, story.getTitle(), chosen.getIntentSender()));
        });
    }

    public void addToCalendar(Story story) {
        // Stories that are not events are ignored.
        if (!story.isCalendarEvent()) {
            return;
        }
        App.runOnMainThread(() -> {
            Activity activity = App.topmostActivity();
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, story.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, story.getDescription())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, story.getLocation())
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, story.getStartDate())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, story.getEndDate())
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, story.isAllDay());
            try {
                // ActivityNotFoundException is caught because a device may have no app that
                // handles calendar inserts.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                App.getLog().w("No calendar app to add '%s' to", story.getTitle());
            }
        });
    }

    private static void registerSharedReceiver() {
        // Only called inside shareItem's runOnMainThread block, where this check keeps a single
        // receiver.
        if (sharedReceiver != null) {
            return;
        }
        sharedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                Story story = sharedStory;
                // A missing target or story means there is nothing to report.
                if (target != null && story != null) {
                    App.getAnalytics().trackShare(story.getFeedId(), story, story.indexInTimeline, target.getPackageName());
                }
            }
        };
        // Registered on the application context, so it outlives the activity that opened the
        // sheet.
        ContextCompat.registerReceiver(App.getContext(), sharedReceiver, new IntentFilter(ACTION_SHARED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
