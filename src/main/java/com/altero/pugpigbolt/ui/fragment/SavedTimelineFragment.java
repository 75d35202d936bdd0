/*
 * Shows the user's saved stories as a timeline screen, filling in the timeline base class with the
 * saved feed id, the marked-up saved story list and an empty timeline-info map. In onCreate,
 * before super.onCreate, it merges the fragment arguments with any saved state and parses them
 * into args; toolbar setup and the analytics names read args later. A listener registered in
 * onCreate reloads the timeline on each saved-timeline update and is unregistered in onDestroy.
 * The toolbar is themed and titled only when there is no sub-group or the sub-group differs from
 * the saved feed id.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimelineFragment extends TimelineFragment {

    private AppBroadcastReceiver localBroadcastReceiver;

    private SavedTimelineFragmentArgs args;

    /**
     * Pairs the navigation destination id with an argument bundle for a custom tab, always as a
     * root screen; the sub-group is never set, so toBundle writes it as null.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab customTab) {
        return new Pair<>(R.id.saved_timeline_fragment, new SavedTimelineFragmentArgs.Builder().setGroup(customTab.name).setIsRoot(true).build().toBundle());
    }


    /**
     * Builds the fragment directly rather than through navigation, always marked as root, with the
     * given group and sub-group.
     */
    public static Fragment createWithName(String group, String subGroup) {
        final SavedTimelineFragment fragment = new SavedTimelineFragment();
        fragment.setArguments(new SavedTimelineFragmentArgs.Builder().setGroup(group).setSubGroup(subGroup).setIsRoot(true).build().toBundle());
        return fragment;
    }

    /**
     * The caller's isRoot reaches onBindView, where its negation is passed to the toolbar's nav
     * controller setup.
     */
    public static NavDirections direction(BoltConfig.CustomTab customTab, boolean isRoot) {
        return SavedTimelineFragmentDirections.actionGlobalSavedTimeline().setGroup(customTab.name).setIsRoot(isRoot);
    }

    @Override
    String getFeedId() {
        return StoryManager.getSavedFeedId();
    }

    @Override
    String getTitle() {
        return "Saved";
    }

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLWriter();
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return null;
    }

    @Override
    protected boolean getRetainCarouselState() {
        return false;
    }

    @Override
    protected JSONArray getStories() {
        return StoryManager.getMarkedUpSavedStories();
    }

    @Override
    FeedReference getFeedReference() {
        return null;
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // Returns a new empty map on every call, so the saved timeline never has per-story
        // timeline info.
        return new HashMap<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // When arguments exist, this bundle is the fragment's own arguments bundle, so putAll
        // writes saved-state entries into it, and any same-named saved keys override the original
        // arguments.
        Bundle args = new Bundle();
        if (getArguments() != null)
            args = getArguments();
        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
        }
        // Keys missing from the merged bundle fall back to group "UNKNOWN", a null sub-group and
        // isRoot false.
        this.args = SavedTimelineFragmentArgs.fromBundle(args);

        // Uses the application context, and the listener ignores the broadcast payload and just
        // reloads the timeline.
        this.localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.SavedTimelineUpdated, savedEntry -> this.updateTimeline(null));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Colours the status bar each time the view is created, using the saved toolbar background
        // colour.
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getSaved_toolbar_backgroundColour());
        return rootView;
    }

    @Override
    public void onBindView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        super.onBindView(inflater, container);

        binding.getRoot().setId(R.id.saved_timeline);
        BoltTheme theme = App.getTheme();
        binding.getRoot().setBackgroundColor(theme.getSaved_backgroundColour());

        // TextUtils.isEmpty also covers null, so equals is only reached with a real sub-group;
        // when the sub-group equals the saved feed id, this block leaves the toolbar frame
        // unchanged.
        if (TextUtils.isEmpty(args.getSubGroup()) || !args.getSubGroup().equals(StoryManager.getSavedFeedId())) {
            binding.toolbarFrame.setVisibility(View.VISIBLE);
            MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getSaved_toolbar_tintColour());
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getSaved_toolbar_backgroundColour());
            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !this.args.getIsRoot());

            // A custom tab is looked up by group only when there is no sub-group; with a sub-group
            // the title falls back to text mode below.
            final BoltConfig.CustomTab customTab = (!TextUtils.isEmpty(this.args.getSubGroup()) ? null : App.getConfig().tab(this.args.getGroup()));
            if (customTab != null) {
                MaterialToolbarExtKt.setCustomTab(binding.toolbar, customTab);
            }
            // A tab with a hidden toolbar gets no title
            if (customTab != null && customTab.toolbarHidden) {
                return;
            }

            // The tab may have no configured title mode, giving null, which the next line turns
            // into text mode.
            BoltTheme.ToolbarTitleMode titleMode = customTab != null ? App.getTheme().tab_toolbar_titleModes.get(customTab.name) : null;

            ThemeUtils.applyToolbarTitleMode((titleMode != null) ? titleMode : BoltTheme.ToolbarTitleMode.text, binding.toolbarCustomView, binding.toolbar, App.getTheme().getSaved_toolbar_logo(), StringUtils.getLocalisableString(R.string.screen_title_saved), App.getTheme().getSaved_toolbar_titleFont());
        }
    }

    @Override
    protected String getAnalyticsScreenName() {
        // For group "saved" and sub-group "x" this gives "/t/saved/x"; an empty or null sub-group
        // gives "/t/saved"; Locale.US keeps the formatting independent of the device locale.
        if (TextUtils.isEmpty(this.args.getSubGroup()))
            return String.format(Locale.US, "/t/%s", this.args.getGroup());
        else
            return String.format(Locale.US, "/t/%s/%s", this.args.getGroup(), this.args.getSubGroup());
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return this.args.getGroup();
    }

    @Override
    public void onDestroy() {
        // Drops the parsed arguments and stops the saved-timeline listener before the base class
        // tears down.
        this.args = null;
        if (this.localBroadcastReceiver != null) {
            this.localBroadcastReceiver.unregister();
        }
        super.onDestroy();
    }
}
