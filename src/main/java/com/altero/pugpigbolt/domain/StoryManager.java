/*
 * Keeps two static, lazily loaded collections, each backed by a TextStore file: the set of read
 * stories keyed by (feedId, storyId), and the JSON array of saved stories. Each public method
 * loads its collection on first use. Every change rewrites the whole file and sends a local
 * broadcast. Saved stories are stored as deep copies of their wrapped JSON, newest first, and are
 * matched by story id alone. On load, the baseURL of each saved story is recomputed from its
 * originalBaseURL.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryManager {

	/**
	 * Feed id that getSavedFeedId hands out for the saved-stories timeline.
	 */
	private static final String SAVED_FEED_ID = "com.altero.bolt.savedItems";

	/**
	 * Created during class initialisation, so App.INSTANCE must exist before this class is first
	 * touched.
	 */
	private static final TextStore readTextStore = App.INSTANCE.getTextStore("read.json");

	/**
	 * The 'read' collection is a Set of read stories, each identified by a Pair.
	 * The args of the pair are exactly the feedId and storyId of the Story
	 */
	private static Set<Pair<String,String>> read = null;

	private static final TextStore savedTextStore = App.INSTANCE.getTextStore("timelines/SavedTimeline.json");

	/**
	 * Stays null until initSaved runs; index 0 holds the most recently saved story.
	 */
	private static JSONArray savedStories = null;

	/**
	 * Mark the Story as read
	 */
	public static void setStoryRead(Story story) {
		if (null == read) {
			initRead();
		}
		// android.util.Pair compares both members, so marking a story twice adds no duplicate.
		read.add(new Pair<>(story.getFeedId(),story.getId()));
		readTextStore.write(getReadArrayString());
		// The broadcast goes out on every call, even when the story was already read.
		AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.StoryMarkedRead, null);
	}

	/**
	 * @param story Story.
	 * @return <code>true</code> if story has been read.
	 */
	public static boolean hasReadStory(Story story) {
		if (null == read) {
			initRead();
		}
		return read.contains(new Pair<>(story.getFeedId(),story.getId()));
	}

	/**
	 * @return the serialised JSONArray of JSONArrays, each of the form ["feedid","storyid"]
	 */
	public static String getReadArrayString() {
		if (null == read) {
			initRead();
		}

		// Order follows the HashSet and can vary between runs.
		JSONArray arr = new JSONArray();
		for( Pair<String,String> p: read) {
			JSONArray pair = new JSONArray();
			pair.put(p.first);
			pair.put(p.second);
			arr.put(pair);
		}
		return arr.toString();
	}

	private static void initRead() {
		read = new HashSet<>();

		JSONArray arr = new JSONArray();
		String json = readTextStore.read();

		if (!TextUtils.isEmpty(json)) {
			arr = JSONUtils.parseArray(json);
		}

		for(int i=0; i< arr.length(); i++) {
			JSONArray elt = JSONUtils.getJSONArray(arr,i);
			// Elements that do not have exactly two members are skipped.
			if (2 == elt.length()) {
				read.add(new Pair<>(JSONUtils.string(elt,0),JSONUtils.string(elt,1)));
			}
		}
	}

	public static void addToSaved(Story entry, Integer index) {
        addToSaved(entry,index,null);
    }

	public static void addToSaved(Story story, Integer index, IRunnableWith<JSONObject> done) {
		if (null == savedStories) {
			initSaved();
		}

        JSONObject original = story.getAugmentedStoryJsonObject();

        // A story already saved, by id, is left alone: nothing is written, no callback runs and
        // nothing is tracked. The callback runs before insertion and receives the entry of the
        // live object, not of the copy.
        if (null != original && !isSaved(story)) {
            if (null != done) done.run(original.optJSONObject("entry"));
            // The string round-trip stores a deep copy, so later edits to the Story's JSON do not
            // reach the saved list.
            JSONUtils.insert(savedStories, JSONUtils.parse(original.toString()), 0);
            savedTextStore.write(savedStories.toString());
            // The file is written even when the app is not ready; only the broadcast waits.
            if (App.isReady()) {
                AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
            }

			// With no index passed, indexInTimeline is used, and it may itself be null.
			App.getAnalytics().trackSave(story, (index==null)?story.indexInTimeline:index);
        }
	}

	public static void removeFromSaved(Story entry, Integer index) {
		if (null == savedStories) {
			initSaved();
		}

        if (null != entry.getAugmentedStoryJsonObject()) {
            int i = getSavedStoryIndex(savedStories, entry);
            if (0 <= i) {
                savedStories.remove(i);
                savedTextStore.write(savedStories.toString());
                if (App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }

				// With no index passed, the story's former position in the saved list is reported.
				App.getAnalytics().trackUnsave(entry, (index==null)?i:index);
            }
        }
	}

    public static boolean isSaved(Story story) {
		if (null == savedStories) {
			initSaved();
		}
        return 0 <= getSavedStoryIndex(savedStories, story);
    }

	private static JSONArray getSavedStories() {
		if (null == savedStories) {
			initSaved();
		}
		return savedStories;
	}

    public static JSONArray getMarkedUpSavedStories() {
        JSONArray saved = getSavedStories();
        JSONArray result = new JSONArray();
        for (int i=0;i<saved.length();i++) {
            // Null arguments make annotate copy feedid, originalBaseURL and baseURL from each
            // stored object.
            result.put(Story.annotate((JSONObject)saved.opt(i), null, null));
        }
        return result;
    }

	public static JSONArray getSavedStoriesForTimelineBridge() {
		JSONArray saved = getSavedStories();
		JSONArray result = new JSONArray();
		for( int i = 0; i< saved.length(); i++) {
			// optString yields the element's JSON text, which is parsed again into a Story to read
			// its feed id and id.
			Story s = new Story(saved.optString(i));
			JSONArray arr = new JSONArray();
			arr.put(s.getFeedId());
			arr.put(s.getId());
			result.put(arr);
		}
		return result;
	}

	private static void initSaved() {
		String stored = savedTextStore.read();

		JSONArray entries = new JSONArray();

		if (!TextUtils.isEmpty(stored)) {
			entries = JSONUtils.parseArray(stored);

            // An empty result means either an empty array or a stored object, so the "saved" key
            // of the object form is tried.
            if (0 == entries.length()) {
                JSONArray array = JSONUtils.parse(stored).optJSONArray("saved");
                // Saved stories are stored either as a bare array or in an object under "saved".
                entries = (null != array) ? array : entries;
            }
		}

        savedStories = refreshBaseUrls(entries);
	}

	/**
	 * Recomputes each story's baseURL from its originalBaseURL.
	 * @param entries JSONArray of articles
	 * @return The same JSONArray, with the baseURLs updated.
	 */
	private static JSONArray refreshBaseUrls(JSONArray entries) {
		if (entries != null) {
			for (int i = 0; i < entries.length(); i++) {
				JSONObject story = (JSONObject) entries.opt(i);
				if (story != null) {
					String originalUrl = story.optString("originalBaseURL");
					if (!TextUtils.isEmpty(originalUrl)) {
						// Updates the stored objects in place; entries without an originalBaseURL
						// keep the baseURL they were saved with.
						JSONUtils.put(story, "baseURL", App.getURLWriter().noxyURL(originalUrl));
					}
				}
			}
		}

		return entries;
	}

	/**
	 * Returns the first position whose story id matches, or -1 for a null story, an empty id or no
	 * match; feed ids are not compared.
	 */
	private static int getSavedStoryIndex(JSONArray entries, Story entry) {
		if (null != entry) {
			String target = entry.getId();

			if (!TextUtils.isEmpty(target)) {
				for (int i = 0; i<entries.length(); i++) {
					JSONObject story = entries.optJSONObject(i);

					// Wrapping each element in a Story reads the id correctly whether the element
					// is stored wrapped or bare.
					if ((null != story) && target.equals((new Story(story)).getId())) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	public static String getSavedFeedId() {
		return SAVED_FEED_ID;
	}
}
