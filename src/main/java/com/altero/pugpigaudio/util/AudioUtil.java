/*
 * Turns an audio JSON payload into a media item and acts on its "action" field: it either opens
 * the audio actions screen or hands the item to the audio service to queue, play next or play now.
 * A payload that yields MediaItem.EMPTY is ignored.
 */
package com.altero.pugpigaudio.util;

import android.app.Activity;

import androidx.media3.common.MediaItem;

import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.service.AudioServiceConnection;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONObject;

public class AudioUtil {

    public static void handleAudioPayload(Activity activity, Story story, JSONObject payload) {
        MediaItem mediaItem = MediaItemExtKt.initMediaItem(payload, story);
        // This is a reference comparison, so only that exact EMPTY instance is skipped.
        if (mediaItem != MediaItem.EMPTY) {
            Action action;
            try {
                // optString returns an empty string when "action" is absent, and valueOf then
                // throws, so missing and unknown actions both default to openActions.
                action = Action.valueOf(payload.optString("action"));
            } catch (IllegalArgumentException ex) {
                action = Action.openActions;
            }
            switch (action) {
                case openActions:
                    // Outside a TabContainerActivity, openActions does nothing; the navigation
                    // runs on the UI thread whichever thread calls this.
                    if (activity instanceof TabContainerActivity) {
                        activity.runOnUiThread(() -> {
                            ((TabContainerActivity) activity).navigate(NavGraphDirections.actionGlobalAudioActions(MediaItemExtKt.toPayload(mediaItem).toString()));
                        });
                    }
                    break;
                case addToQueue:
                    // The two flags tell the cases apart: addToQueue sets neither, playNext sets
                    // the first, and playNow sets both.
                    AudioServiceConnection.Companion.addMediaItem(activity, mediaItem, false, false);
                    break;
                case playNext:
                    AudioServiceConnection.Companion.addMediaItem(activity, mediaItem, true, false);
                    break;
                case playNow:
                    AudioServiceConnection.Companion.addMediaItem(activity, mediaItem, true, true);
                    break;
            }
        }
    }

    public static void handleAudioPayload(Activity activity, JSONObject payload) {
        // Story-less variant; initMediaItem receives a null story.
        handleAudioPayload(activity, null, payload);
    }

    /**
     * The constant names must match the payload's action string exactly, case included, because
     * valueOf does the lookup.
     */
    enum Action {
        openActions,
        playNow,
        playNext,
        addToQueue
    }

}
