/*
 * Supplies a ViewPager2 with one timeline page per FeedReference. The saved-stories feed gets a
 * SavedTimelineFragment; every other feed gets a FeedTimelineFragment, which may receive a
 * one-time story anchor to open on. Page ids hash the feed identifier joined to its URL, and
 * getItemId, containsItem and getFragment all derive that same value. This lets setFeeds replace
 * the list while pages whose feed survives keep their fragment. The lookup helpers scan the
 * current list and return null, -1 or true when nothing matches or a position is out of range.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;

import java.util.ArrayList;

public class TimelinePagerAdapter extends FragmentStateAdapter {
    private final FragmentManager fragmentManager;
    private ArrayList<FeedReference> feeds;
    private static final int maxTitleLength = 30;
    /**
     * Pair of feed identifier and story id. It is cleared once consumed and is not restored by
     * setFeeds, so a page recreated later opens without the anchor.
     */
    private Pair<String, String> storyAnchor;
    private final String fragmentGroupName;

    public TimelinePagerAdapter(Fragment fragment, ArrayList<FeedReference> feeds, Pair<String, String> anchor) {
        super(fragment);
        fragmentManager = fragment.getChildFragmentManager();
        this.feeds = feeds;
        storyAnchor = anchor;
        // Read from the host fragment's "group" argument, defaulting to "unknown", and passed only
        // to the saved-stories page.
        fragmentGroupName = fragment.getArguments() != null ? fragment.getArguments().getString("group", "unknown") : "unknown";
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        var feed = feeds.get(position);
        // A null identifier is handed on as the empty string, but it never matches the story
        // anchor, which needs a non-null identifier.
        var feedId = feed.identifier != null ? feed.identifier : "";
        String storyAnchorId = null;
        // The story anchor is only applied once, to the first matching feed
        if (storyAnchor != null && feed.identifier != null && feed.identifier.equals(storyAnchor.first)) {
            storyAnchorId = storyAnchor.second;
            storyAnchor = null;
        }
        if (TextUtils.equals(feedId, StoryManager.getSavedFeedId())) {
            return SavedTimelineFragment.createWithName(fragmentGroupName, StoryManager.getSavedFeedId());
        } else {
            return FeedTimelineFragment.create(feedId, storyAnchorId);
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        return feeds.stream().anyMatch(feed -> itemIdForFeedReference(feed) == itemId);
    }

    @Override
    public long getItemId(int position) {
        return itemIdForFeedReference(feeds.get(position));
    }

    public FeedTimelineFragment getFragment(int position) {
        var feed = getFeed(position);
        String id = "f" + (feed != null ? itemIdForFeedReference(feed) : position);
        Fragment fragment = this.fragmentManager.findFragmentByTag(id);
        return (FeedTimelineFragment)fragment;
    }

    private int itemIdForFeedReference(FeedReference reference) {
        // A null identifier is concatenated as the text "null". The int hash widens to the long
        // ids ViewPager2 compares, and getFragment builds its "f" tag from the same number.
        return (reference.identifier + reference.url.toExternalForm()).hashCode();
    }

    public FeedReference firstFeedWithId(String feedId) {
        return feeds.stream().filter(f -> f.identifier != null && f.identifier.equals(feedId)).findFirst().orElse(null);
    }

    public FeedReference firstFeedWithCollectionParent(String collectionId) {
        return feeds.stream().filter(f -> f.identifier != null && f.collectionParents.contains(collectionId)).findFirst().orElse(null);
    }

    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < feeds.size()) {
            var feed = feeds.get(position);
            String title = feed.title;

            if (feed.isDraft) {
                // The prefix is added before truncation, so it counts toward the 30-character
                // limit.
                title = "[Draft] " + title;
            }
            
            if (title.length() > maxTitleLength) {
                // Keeps 29 characters, trims them, then appends an ellipsis, so the result is at
                // most 30 characters. For example, a 40-character title becomes its first 29
                // characters, minus any trailing spaces, plus "…".
                return title.substring(0, maxTitleLength - 1).trim() + "…";
            } else {
                return title;
            }
        } else {
            return null;
        }
    }

    public String getFeedId(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position).identifier;
        } else {
            return null;
        }
    }

    public FeedReference getFeed(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position);
        } else {
            return null;
        }
    }

    public Boolean isHidden(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position).isHidden();
        } else {
            // Out-of-range positions count as hidden, while the other position lookups return null
            // instead.
            return true;
        }
    }
    
    public int indexOfFeedId(String feedId) {
        // Finds the first feed whose identifier equals feedId, then looks up its index in the
        // list. It returns -1 if none matches, including when feedId is null.
        return feeds.stream()
                .filter(f -> f.identifier != null && f.identifier.equals(feedId))
                .findFirst()
                .map(f -> feeds.indexOf(f))
                .orElse(-1);
    }
    
    public void setFeeds(ArrayList<FeedReference> feeds) {
        this.feeds = feeds;
        // Rebinds every page. Kept fragments whose id containsItem no longer finds in the new list
        // are dropped; the others stay attached to their feed.
        notifyDataSetChanged();
    }
}
