/*
 * Shows a group of feed timelines as swipeable pages with an optional row of section tabs above a
 * row of timeline tabs, all driven by the feed result observed from a view model. Each time a
 * result arrives, the code rebuilds the pager adapter, section tabs and timeline tabs, then
 * restores the last selected feed for the group from shared preferences. Pager swipes, section-tab
 * taps and timeline-tab taps all go through one selection routine, which keeps the section tab,
 * timeline tab, pager page and toolbar theme in step. That routine is guarded against re-entry so
 * the tab and page events it fires itself are ignored.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also takes bottom-navigation reselect events: the first reselect scrolls the current timeline to
 * the top, and a reselect while already at the top returns to the first page.
 */
public class TimelineGroupFragment extends Fragment implements BottomNavDelegate {

    /**
     * Prefix of the shared-preferences key that holds the last selected feed id, one entry per
     * group, so the selection outlives this fragment.
     */
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";

    /**
     * View binding that is set in onCreateView and cleared in onDestroyView; almost every
     * view-touching method returns early when it is null.
     */
    private FragmentTimelinegroupBinding binding;

    /**
     * Navigation arguments merged with any saved instance state; built in onCreate and read for
     * the group, taxonomies and initial selection.
     */
    private TimelineGroupFragmentArgs args;
    private FeedResultViewModel viewModel;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;

    /**
     * The one page-change callback registered on the pager; it is replaced each time the pager is
     * configured so callbacks never stack up.
     */
    private ViewPager2SwipeCallback pageChangedListener;
    private AppBroadcastReceiver localBroadcastReceiver;
    /**
     * Set only while onConfigurationChanged moves the pager, so those moves do not run selectFeed.
     */
    private boolean ignorePageChangedListener;
    /**
     * Re-entry guard for selectFeed, which selects tabs and pages whose listeners call selectFeed
     * again.
     */
    private boolean isSelectingFeed;

    /**
     * Slugs of the section tabs built by the last loadSectionTabs call, used to decide which feeds
     * belong to some section.
     */
    private final Set<String> sections = new HashSet<>();
    /**
     * Slug of the selected section tab, or null when the selected feed is in no section; it
     * filters which timeline tabs are built.
     */
    private String activeSection;

    /**
     * Default section tab bar styling, taken from the group's collection-parent theme or built
     * from the timeline picker theme; it is the fallback for every section tab without its own
     * theme.
     */
    private BoltTheme.CollectionParent baseSectionTabBarTheme;
    /**
     * Per-section overrides keyed by section slug, filled in loadSectionTabs; the dark map is used
     * instead when the app is in dark mode.
     */
    private final Map<String, BoltTheme.CollectionParent> lightSectionTabBarThemes = new HashMap<>();
    private final Map<String, BoltTheme.CollectionParent> darkSectionTabBarThemes = new HashMap<>();

    /**
     * Taxonomy names from the arguments; a key-store write for any of them refreshes the view
     * model.
     */
    private Set<String> taxonomySet = new HashSet<>();

    private TimelinePagerAdapter adapter;
    /**
     * Orientation recorded when the view is created, so onConfigurationChanged can act only when
     * the orientation really changes.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Reads the tab's "taxonomies" parameter as strings and returns null instead of an empty
     * array, so a tab without taxonomies is treated as a plain group everywhere downstream; for
     * example [] gives null and ["sport"] gives a one-element array.
     */
    private static String[] taxonomiesFromTab(@NonNull BoltConfig.CustomTab tab) {
        String[] taxonomies = JSONUtils.getStringArrayList(tab.parameters.optJSONArray("taxonomies")).toArray(new String[0]);
        return (taxonomies.length == 0 ? null : taxonomies);
    }

    /**
     * Builds the destination id and argument bundle for opening this fragment as a root tab; it
     * has no selected feed or story, so the selection comes from the saved preference.
     */
    public static Pair<Integer, Bundle> create(@NonNull BoltConfig.CustomTab tab) {
        TimelineGroupFragmentArgs args = new TimelineGroupFragmentArgs.Builder()
                .setGroup(tab.name)
                .setTaxonomies(taxonomiesFromTab(tab))
                .setIsRoot(true)
                .build();
        return new Pair<>(R.id.timeline_group_fragment, args.toBundle());
    }

    /**
     * @param isRoot Whether the new fragment should be classed as a root destination when
     *               configuring the primary navigation UI in the current navigation context.
     */
    public static NavDirections direction(@NonNull BoltConfig.CustomTab tab,
                                          String selectedFeedId,
                                          String selectedStoryId,
                                          String analyticsTabGroup,
                                          String analyticsFilterGroup,
                                          boolean isRoot) {

        // Uses the global action so this screen can be reached from any destination, carrying an
        // optional feed and story to open at once plus the analytics group names.
        return TimelineGroupFragmentDirections.actionGlobalTimelineGroup()
                .setGroup(tab.name)
                .setTaxonomies(taxonomiesFromTab(tab))
                .setSelectedFeedId(selectedFeedId)
                .setSelectedStoryId(selectedStoryId)
                .setAnalyticsTabGroup(analyticsTabGroup)
                .setAnalyticsFilterGroup(analyticsFilterGroup)
                .setIsRoot(isRoot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments;

        // A missing argument bundle is replaced by an empty one so fromBundle always has a bundle
        // to read.
        if (getArguments() != null) {
            arguments = getArguments();
        } else {
            arguments = new Bundle();
        }

        // Saved state is merged over the arguments, so values written by onSaveInstanceState win
        // after re-creation.
        if (savedInstanceState != null) {
            arguments.putAll(savedInstanceState);
        }

        args = TimelineGroupFragmentArgs.fromBundle(arguments);

        String group = args.getGroup();
        String[] taxonomies = args.getTaxonomies();
        String selectedFeedId = args.getSelectedFeedId();
        // Analytics screen and tab groups default to the group name, and the filter group to an
        // empty string, when not supplied.
        String analyticsScreenGroup = (args.getAnalyticsScreenGroup() != null ? args.getAnalyticsScreenGroup() : group);
        String analyticsTabGroup = (args.getAnalyticsTabGroup() != null ? args.getAnalyticsTabGroup() : group);
        String analyticsFilterGroup = (args.getAnalyticsFilterGroup() != null ? args.getAnalyticsFilterGroup() : "");
        boolean retainCarouselState = args.getRetainCarouselState();

        // A feed passed in the arguments is written to the preference first, so the restore that
        // runs after the first result selects that feed.
        if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(selectedFeedId)) {
            setActiveFeedForGroup(group, selectedFeedId);
        }

        FeedResultViewModel.Factory factory =
                new FeedResultViewModel.Factory(group, null, taxonomies, null,
                        analyticsScreenGroup, analyticsTabGroup, analyticsFilterGroup, retainCarouselState);
        // The provider is scoped to this fragment, so the same view model, with the feed result it
        // observes, is reused across view re-creation.
        viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);

        // Only screens with taxonomies listen for key-store writes; the receiver lives until
        // onDestroy.
        if (taxonomies != null) {
            taxonomySet = new HashSet<>(Arrays.asList(taxonomies));
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.KeyStoreWritten,
                    extras -> {
                        String key = extras.getString("Key", "");
                        // Keys under "/my/" name a taxonomy after the prefix; for example
                        // "/my/sport" gives "sport" (substring from index 4), and only taxonomies
                        // this screen shows trigger an update.
                        if (key.startsWith("/my/")) {
                            String taxonomy = key.substring(4);
                            if (taxonomySet.contains(taxonomy)) {
                                if (viewModel != null) {
                                    viewModel.updateTaxonomies();
                                }
                            }
                        }
                    });
        }

        // The framework onCreate call comes last, after args and the view model are ready.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BoltTheme theme = App.getTheme();
        Activity activity = requireActivity();

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(theme);
        orientation = activity.getResources().getConfiguration().orientation;

        // These writes change the font styles of the app-wide theme object, which the default
        // section theme below shares when no group-specific theme exists.
        if (Device.isAmazonDevice) {
            theme.timelinepicker_selected_fontstyle.alignment = 0;
            theme.timelinepicker_fontstyle.alignment = 0;
        } else {
            theme.timelinepicker_selected_fontstyle.alignment = 1;
            theme.timelinepicker_fontstyle.alignment = 1;
        }

        // The group's own collection-parent theme takes priority; without one, a theme is
        // assembled field by field from the timeline picker settings.
        baseSectionTabBarTheme = theme.collectionParents.get(viewModel.getGroup());
        if (baseSectionTabBarTheme == null) {
            baseSectionTabBarTheme = new BoltTheme.CollectionParent();
            baseSectionTabBarTheme.tint_colour = theme.getTimelinepicker_tintColour();
            baseSectionTabBarTheme.background_colour = theme.getTimelinepicker_backgroundColour();
            baseSectionTabBarTheme.font_colour = theme.getTimelinepicker_font_colour();
            baseSectionTabBarTheme.selected_font_colour = theme.getTimelinepicker_selected_font_colour();
            baseSectionTabBarTheme.font = theme.getTimelinepicker_font();
            baseSectionTabBarTheme.selected_font = theme.getTimelinepicker_selected_font();
            baseSectionTabBarTheme.selected_fontstyle = theme.timelinepicker_selected_fontstyle;
            baseSectionTabBarTheme.fontstyle = theme.timelinepicker_fontstyle;
            baseSectionTabBarTheme.timeline_alignment = theme.timelinepicker_alignment;
            baseSectionTabBarTheme.collection_alignment = theme.timelinepicker_collection_alignment;
        } else {
            // A theme that came from configuration has its fonts loaded here before any section
            // tab uses them.
            baseSectionTabBarTheme.loadFonts(false);
        }

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme.getTimeline_backgroundColour());
        errorViewHelper = new LoadingErrorViewHelper(binding.timelinegroupError,
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));

        // Retry shows the mask again and asks the catalog feed to update.
        errorViewHelper.retryButton.setOnClickListener(view -> {
            showLoadingMask();
            App.getCatalogFeed().update();
        });

        // The mask stays up until setActiveFeeds or showError hides it.
        showLoadingMask();

        // The toolbar shows an up button only when this fragment is not a root destination.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !args.getIsRoot());

        BoltConfig.CustomTab tab = App.getConfig().tab(args.getGroup());

        if (tab != null) {
            MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getTimeline_toolbar_backgroundColour());
        }

        // The toolbar title or logo is set up here with no feed title or image, so it shows the
        // theme's default image or nothing until a feed is applied.
        if (tab == null || !tab.toolbarHidden) {
            BoltTheme.ToolbarTitleMode mode = null;
            if (tab != null) {
                mode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
            }
            if (mode == null) {
                mode = BoltTheme.ToolbarTitleMode.image;
            }
            setToolbarTitleLogo(requireContext(), "", null, mode, binding.toolbar, binding.toolbarCustomView);
        }

        // Observed with the view lifecycle owner, so results stop reaching this fragment once its
        // view is destroyed; fold sends filtered feeds to the success branch and failures to the
        // error branch.
        viewModel.getFeedResult().observe(getViewLifecycleOwner(), result ->
        //If we have a FeedId, use only that feed, restricted to authorised feeds
        (viewModel.getFeedId() != null ? result.filteredById(viewModel.getFeedId()).filteredByAuthorisedFeeds() :
        //If we don't have a FeedId but we do have Taxonomies, use the full unfiltered result
        (viewModel.getTaxonomies() != null ? result :
        //We have a generic group - filter and order the result
        (result.filteredByAuthorisedOrderedFeedsForGroup(viewModel.getGroup())))).fold(feeds -> {
            // The section layout for this group is read from
            // metadata.configuration.tab_group_overrides[group].collection_parents of the
            // unfiltered result.
            JSONObject configuration = JSONUtils.optJSONObject(result.metadata(), "configuration");
            JSONObject tabGroupOverrides = JSONUtils.optJSONObject(configuration, "tab_group_overrides");
            JSONObject collectionParents = JSONUtils.optJSONObject(tabGroupOverrides, viewModel.getGroup());
            JSONArray sectionTabs = JSONUtils.optJSONArray(collectionParents, "collection_parents");
            setActiveFeeds(sectionTabs, new ArrayList<>(feeds));
            return null;
        }, failure -> {
            // On failure the toolbar and tab bars go back to the app theme before the error view
            // is shown.
            applyFeedTheme(null);
            showError(failure);
            return null;
        }));

        return binding.getRoot();
    }

    /**
     * Rebuilds the whole tab and pager UI from a new result. The current page is saved first, and
     * only when the adapter already has pages, so the restore at the end puts the user back on the
     * same feed. Section tabs must exist before timeline tabs because the timeline tabs are
     * filtered by section, and both must exist before the restore because selectFeed selects tabs.
     */
    private void setActiveFeeds(JSONArray sectionTabs, ArrayList<FeedReference> feeds) {
        if (binding == null) {
            return;
        }
        if (adapter != null && adapter.getItemCount() > 0) {
            savePersistentState();
        }
        binding.timelinegroupError.setVisibility(View.GONE);
        configureTimelinePager(feeds);
        loadSectionTabs(sectionTabs);
        loadTimelineTabs();
        restorePersistentState();
        loadingMaskHelper.hide();
        errorViewHelper.hide();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume only re-scrolls the tab bars when loadingMaskHelper is null.
        if (loadingMaskHelper == null) {
            ensureSelectedTabsVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the preference current even if the process ends before the view is
        // destroyed.
        savePersistentState();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed in onDestroy rather than onDestroyView because it is registered
        // in onCreate and refreshes the view model, which outlives the view.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Everything tied to the view is dropped here; args, viewModel and the receiver stay for
        // the next onCreateView.
        super.onDestroyView();

        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        // The page callback is unregistered before the binding is dropped because the callback
        // refers to this fragment's adapter and view model.
        if (binding != null) {
            if (pageChangedListener != null) {
                binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
            }
            binding = null;
        }

        adapter = null;
        sections.clear();
        activeSection = null;
        baseSectionTabBarTheme = null;
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Writes the arguments back without the selected feed and story, so a re-created fragment
        // takes its selection from the saved preference.
        TimelineGroupFragmentArgs args = new TimelineGroupFragmentArgs.Builder()
                .setGroup(this.args.getGroup())
                .setTaxonomies(this.args.getTaxonomies())
                .setAnalyticsScreenGroup(this.args.getAnalyticsScreenGroup())
                .setAnalyticsTabGroup(this.args.getAnalyticsTabGroup())
                .setAnalyticsFilterGroup(this.args.getAnalyticsFilterGroup())
                .setRetainCarouselState(this.args.getRetainCarouselState())
                .setIsRoot(this.args.getIsRoot())
                .build();
        outState.putAll(args.toBundle());
        
        // The current page is also written to preferences here.
        savePersistentState();
    }

    //
    // BottomNavDelegate
    //

    @Override
    public void onReselected() {
        // Both helpers treat a missing binding, adapter or page fragment as "not at top", so a
        // reselect then only tries to scroll.
        if (isScrolledToTop()) {
            goToPage(0);
        } else {
            scrollToTop();
        }
    }

    //
    // Misc
    //

    private void scrollToTop() {
        // The page fragment is looked up by the pager's current position; when the adapter returns
        // none, nothing happens.
        TimelineFragment fragment = null;
        if (binding != null && adapter != null) {
            fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
        }
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    private boolean isScrolledToTop() {
        TimelineFragment fragment = null;
        if (binding != null && adapter != null) {
            fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
        }
        return (fragment != null && fragment.getScrollYPosition() == 0);
    }

    private void goToPage(int position) {
        // Out-of-range positions, including 0 on an empty adapter, are ignored.
        if (binding != null && adapter != null && adapter.getItemCount() > position && position >= 0) {
            binding.viewpager.setCurrentItem(position);
        }
    }

    private static void setActiveFeedForGroup(@NonNull String group, @NonNull String selectedFeedId) {
        // commit() writes synchronously; the key is the prefix plus the group, for example
        // "TGF_SELECTED_FEEDID_news" for group "news".
        App.getSharedPreferences().edit().putString(STATE_SELECTED_FEED_ID + "_" + group, selectedFeedId).commit();
    }

    private void savePersistentState() {
        if (binding != null && adapter != null) {
            int position = binding.viewpager.getCurrentItem();
            // A position of -1 is stored as an empty string.
            String activeFeedId = ((position != -1) ? adapter.getFeedId(position) : "");
            setActiveFeedForGroup(args.getGroup(), activeFeedId);
        }
    }

    /**
     * Selects the saved feed without animation; when no feed matches the saved id, firstFeedWithId
     * decides what is passed, and selectFeed does nothing for null.
     */
    private void restorePersistentState() {
        if (adapter != null) {
            // Restore the last selected feed...
            String selectedFeedId = App.getSharedPreferences().getString(STATE_SELECTED_FEED_ID + "_" + args.getGroup(), null);
            selectFeed(adapter.firstFeedWithId(selectedFeedId), false);
        }
    }

    private void ensureSelectedTabsVisible() {
        if (getView() != null) {
            // Posting defers the scroll until the view's message queue runs, after the current
            // layout work, and the binding is checked again because the view may be gone by then.
            getView().post(() -> {
                if (binding != null) {
                    TabLayout.Tab sectionTab = binding.sectionTabbar.getTabAt(binding.sectionTabbar.getSelectedTabPosition());
                    if (sectionTab != null)
                        binding.sectionTabbar.setScrollPosition(sectionTab.getPosition(), 0, true);
                    TabLayout.Tab timelineTab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
                    if (timelineTab != null)
                        binding.tabbar.setScrollPosition(timelineTab.getPosition(), 0, true);
                }

            });
        }
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    private void showError(@NonNull FeedFailure error) {
        // Retry is offered for every failure type except having no authorised feeds.
        errorViewHelper.displayError(error.getMessage(), (error.getType() != FeedFailure.Type.NO_AUTHORISED_FEEDS));
        loadingMaskHelper.hide();
    }

    /**
     * Reuses the adapter already attached to the pager and only swaps its feeds; a new adapter is
     * built when none is attached, opening on the requested story when both a feed and a story id
     * were passed.
     */
    private void configureTimelinePager(@NonNull ArrayList<FeedReference> feeds) {
        if (binding == null) {
            return;
        }
        adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        if (adapter == null) {
            Pair<String, String> initialFeedIdStoryId = null;
            if (args.getSelectedFeedId() != null && args.getSelectedStoryId() != null) {
                initialFeedIdStoryId = new Pair<>(args.getSelectedFeedId(), args.getSelectedStoryId());
            }
            adapter = new TimelinePagerAdapter(this, feeds, initialFeedIdStoryId);
            binding.viewpager.setAdapter(adapter);
        } else {
            adapter.setFeeds(feeds);
        }
        // With a single feed, swiping the pager is turned off.
        if (feeds.size() == 1) {
            binding.viewpager.setUserInputEnabled(false);
        }
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
        // The callback's swipe handlers index into the feeds list captured here, which is the list
        // this call received.
        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (ignorePageChangedListener) {
                    return;
                }

                // The page is mapped to its feed and run through selectFeed, which updates both
                // tab rows and the theme; selectFeed's guard turns pages it selects itself into
                // no-ops here.
                super.onPageSelected(position);

                FeedReference feed = adapter.getFeed(position);

                selectFeed(feed, true);
            }

            @Override
            public void onPageSwipeLeft(int fromPage, int toPage) {
                // Swipes are reported with the analytics screen names of both feeds and the
                // identifier of the feed left.
                FeedReference from = feeds.get(fromPage);
                FeedReference to = feeds.get(toPage);

                String fromScreenName = viewModel.getAnalyticsScreenName(from.identifier);
                String toScreenName = viewModel.getAnalyticsScreenName(to.identifier);

                App.getAnalytics().trackSwipeForward(fromScreenName, toScreenName,
                        from.identifier, null, null);
            }

            @Override
            public void onPageSwipeRight(int fromPage, int toPage) {
                FeedReference from = feeds.get(fromPage);
                FeedReference to = feeds.get(toPage);

                String fromScreenName = viewModel.getAnalyticsScreenName(from.identifier);
                String toScreenName = viewModel.getAnalyticsScreenName(to.identifier);

                App.getAnalytics().trackSwipeBackward(fromScreenName, toScreenName,
                        from.identifier, null, null);
            }

            @Override
            public void onPageVisibilityChange(int position, boolean isVisible) {
            }
        };
        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    /**
     * Central routine that brings every control in line with one feed. It picks the first section
     * tab whose slug is among the feed's collection parents; if the section changes, the timeline
     * tabs are rebuilt for it. It then selects the feed's timeline tab, moves the pager, and
     * applies the feed theme. The isSelectingFeed flag makes the tab and page listeners that these
     * steps fire return straight away.
     */
    private void selectFeed(FeedReference feed, boolean animated) {
        if (isSelectingFeed || binding == null) {
            return;
        }
        isSelectingFeed = true;
        if (feed != null) {
            TabLayout.Tab selectThis = null;
            for (int i = 0; i < binding.sectionTabbar.getTabCount(); i++) {
                selectThis = binding.sectionTabbar.getTabAt(i);
                //See if selectThis can contain feed
                String tabSectionId = (String) selectThis.getTag();
                boolean canContain = feed.collectionParents.contains(tabSectionId);
                if (canContain) {
                    break;
                }
                // Reset at the end of each pass so a loop that finds no match leaves selectThis
                // null.
                selectThis = null;
            }

            String sectionId = selectThis != null ? (String) selectThis.getTag() : null;

            // The section tab is selected with null when no section tab matches; activeSection
            // then becomes null and the rebuilt timeline tabs show only feeds outside every
            // section.
            if (!Objects.equals(activeSection, sectionId)) {
                activeSection = sectionId;
                binding.sectionTabbar.selectTab(selectThis);
                loadTimelineTabs();
            }

            for (int i = 0; i < binding.tabbar.getTabCount(); i++) {
                TabLayout.Tab tab = binding.tabbar.getTabAt(i);
                if (feed.identifier.equals(tab.getTag())) {
                    if (!tab.isSelected()) {
                        tab.select();
                        // The scroll is posted so it runs once the tab row has laid out any tabs
                        // just rebuilt for a new section.
                        binding.tabbar.post(() -> {
                            if (binding != null) {
                                binding.tabbar.setScrollPosition(tab.getPosition(), 0, true, false);
                            }
                        });
                    }
                    break;
                }
            }

            // The pager position comes from the adapter, not the tab index, because timeline tabs
            // for feeds outside the active section are not built and tab indexes differ from page
            // indexes.
            int position = adapter.indexOfFeedId(feed.identifier);

            if (position != binding.viewpager.getCurrentItem()) {
                binding.viewpager.setCurrentItem(position, animated);
            }

            applyFeedTheme(feed);
        }
        isSelectingFeed = false;
    }

    /**
     * Builds one section tab for each "timeline" entry in the collection-parents array, with its
     * title from "name" and its slug from "slug" as the tag. Tabs without a slug are still shown
     * but have no tag, theme overrides or section membership. An entry that is not a JSON object
     * raises JSONException and is skipped. The section bar is hidden when no tab was built.
     */
    private void loadSectionTabs(JSONArray timelines) {

        if (binding == null) {
            return;
        }

        sections.clear();
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();

        binding.sectionTabbar.removeAllTabs();
        // Old listeners are removed so a rebuild does not leave earlier handlers attached to the
        // new tabs.
        binding.sectionTabbar.clearOnTabSelectedListeners();

        boolean hasTabs = false;

        for (int i = 0; i < timelines.length(); i++) {
            try {
                JSONObject object = timelines.getJSONObject(i);

                if ("timeline".equals(object.optString("type"))) {
                    TabLayout.Tab tab = binding.sectionTabbar.newTab();
                    TextView customView = new TextView(App.getContext());
                    customView.setText(object.optString("name"));
                    customView.setMaxLines(1);
                    customView.setSingleLine(true);
                    customView.setEllipsize(TextUtils.TruncateAt.END);
                    customView.setGravity(Gravity.CENTER_VERTICAL);
                    customView.setTextColor(binding.sectionTabbar.getTabTextColors());

                    tab.setCustomView(customView);

                    String slug = object.optString("slug");
                    if (!TextUtils.isEmpty(slug)) {
                        sections.add(slug);
                        tab.setTag(slug);
                        JSONObject themes = JSONUtils.optJSONObject(object, "themes");
                        // Each slug gets a light and a dark theme; loadSectionTheme returns the
                        // base theme when the variant is absent.
                        BoltTheme.CollectionParent light = loadSectionTheme(themes.optJSONObject("light"));
                        if (light != null) {
                            lightSectionTabBarThemes.put(slug, light);
                        }
                        BoltTheme.CollectionParent dark = loadSectionTheme(themes.optJSONObject("dark"));
                        if (dark != null) {
                            darkSectionTabBarThemes.put(slug, dark);
                        }
                    }

                    updateSectionTabTheme(tab, tab.isSelected());

                    // Tabs are added unselected so building them does not fire selection; the
                    // selection is set later through selectFeed.
                    binding.sectionTabbar.addTab(tab, false);
                    hasTabs = true;
                }

            } catch (JSONException exp) {
            }
        }

        // The section listener is added only after all tabs exist, so adding them does not call
        // it.
        if (hasTabs)
            binding.sectionTabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String tag = (String) tab.getTag();
                    // Tapping a section jumps to the first feed whose collection parents include
                    // that section.
                    FeedReference feed = adapter.firstFeedWithCollectionParent(tag);
                    selectFeed(feed, true);
                    updateSectionTabTheme(tab, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    updateSectionTabTheme(tab, false);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

        binding.sectionTabbar.setVisibility(hasTabs ? View.VISIBLE : View.GONE);
    }

    /**
     * Styles a section tab's text view from the slug's theme for the current light or dark mode,
     * falling back to the base theme; the style is applied with a size of 14.
     */
    private void updateSectionTabTheme(TabLayout.Tab tab, boolean selected) {
        TextView text = (tab.getCustomView() != null ? (TextView) tab.getCustomView() : null);
        if (text != null) {
            String tag = (String) tab.getTag();
            Map<String, BoltTheme.CollectionParent> map = (AppUtils.isAppInDarkmode() ? darkSectionTabBarThemes : lightSectionTabBarThemes);
            BoltTheme.CollectionParent theme = map.get(tag);
            if (theme == null) {
                theme = baseSectionTabBarTheme;
            }

            if (selected) {
                text.setTextColor(theme.selected_font_colour);
                text.setTypeface(theme.selected_font);
                theme.selected_fontstyle.transform(text);
                theme.selected_fontstyle.apply(text, 14);
            } else {
                text.setTextColor(theme.font_colour);
                text.setTypeface(theme.font);
                theme.fontstyle.transform(text);
                theme.fontstyle.apply(text, 14);
            }
        }
    }

    /**
     * Returns a copy of the base theme with the JSON colours and fonts applied over it, so the
     * base theme itself is never changed here; a null object returns the base theme.
     */
    private BoltTheme.CollectionParent loadSectionTheme(JSONObject jsonObject) {
        if (jsonObject == null) {
            return baseSectionTabBarTheme;
        }
        BoltTheme.CollectionParent theme = baseSectionTabBarTheme.duplicate();
        theme.applyColours(jsonObject,false);
        theme.applyFonts(jsonObject,false);
        theme.loadFonts(false);
        return theme;
    }

    /**
     * Rebuilds the timeline tab row from the adapter's feeds, filtered by the active section.
     * Example: with sections {"uk","world"}, a feed whose parents are ["world"] is left out while
     * no section is active, and shown when "world" is active. Feeds the adapter marks hidden still
     * get a tab, but its view is GONE and it does not count toward visibleCount.
     */
    private void loadTimelineTabs() {

        if (binding == null) {
            return;
        }

        binding.tabbar.removeAllTabs();

        binding.tabbar.clearOnTabSelectedListeners();

        // Must run after configureTimelinePager, since it reads the adapter without a null check.
        int count = adapter.getItemCount();

        int visibleCount = 0;

        for (int i = 0; i < count; ++i) {
            FeedReference feed = adapter.getFeed(i);

            boolean hideTab;

            if (activeSection == null) {
                // With no active section, hide feeds that belong to one of the sections
                hideTab = false;
                if (!feed.collectionParents.isEmpty()) {
                    for (String sectionId : feed.collectionParents) {
                        hideTab = sections.contains(sectionId);
                        if (hideTab) {
                            break;
                        }
                    }
                }
            } else {
                hideTab = !feed.collectionParents.contains(activeSection);
            }

            if (hideTab) {
                continue;
            }

            TabLayout.Tab tab = binding.tabbar.newTab();
            // The tag is the feed id, which selectFeed and the listener below use to match tabs to
            // feeds.
            tab.setTag(adapter.getFeedId(i));

            TextView customView = new TextView(App.getContext());
            customView.setText(adapter.getPageTitle(i));
            customView.setMaxLines(1);
            customView.setSingleLine(true);
            customView.setEllipsize(TextUtils.TruncateAt.END);
            customView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(customView);

            updateTimelineTabTheme(tab, tab.isSelected(), feed.getTheme());

            boolean hidden = adapter.isHidden(i);
            if (!hidden) {
                ++visibleCount;
            }
            tab.view.setVisibility(hidden ? View.GONE : View.VISIBLE);

            binding.tabbar.addTab(tab, false);
        }

        // For example, with no section bar and one visible timeline the tab row is hidden; with
        // two visible timelines, or any section bar, it is shown and the toolbar's elevation drops
        // to 0.
        if (binding.sectionTabbar.getVisibility() != View.VISIBLE && visibleCount <= 1) {
            // Only hide the timeline tabs if there are no section tabs and at most one visible timeline.
            // While they are hidden the toolbar keeps its own elevation
            binding.tabbar.setVisibility(View.GONE);
            binding.toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        } else {
            binding.tabbar.setVisibility(View.VISIBLE);
            binding.toolbar.setElevation(0);
        }

        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tag = (String) tab.getTag();
                FeedReference feed = adapter.firstFeedWithId(tag);

                // NB! Need to capture "from" before the viewpager is updated...

                int current = binding.viewpager.getCurrentItem();

                // When this tap came from selectFeed itself, the inner call returns at once
                // because isSelectingFeed is still true, and the flag check below then skips
                // analytics.
                selectFeed(feed, true);
                updateTimelineTabTheme(tab, true);

                // Don't generate an analytics event when programatically selecting a tab
                if (!isSelectingFeed) {
                    // Uses the position captured before selectFeed moved the pager, so fromId is
                    // the feed being left.
                    String fromId = adapter.getFeedId(current);

                    String toScreenName = viewModel.getAnalyticsScreenName(tag);
                    String fromScreenName = viewModel.getAnalyticsScreenName(fromId);
                    App.getAnalytics().trackTimelinePickerTapped(toScreenName, tag, fromScreenName, fromId,
                            viewModel.getAnalyticsTabGroup(), viewModel.getAnalyticsFilterGroup());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTimelineTabTheme(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the selected timeline tab scrolls that timeline to the top.
                scrollToTop();
            }
        });
    }

    /**
     * Looks up the feed by the tab's feed-id tag; tabs whose feed is no longer in the adapter are
     * left unstyled.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected) {
        String tag = (String) tab.getTag();
        FeedReference feed = adapter.firstFeedWithId(tag);

        if (feed != null) {
            updateTimelineTabTheme(tab, selected, feed.getTheme());
        }
    }

    /**
     * Colours come from the feed theme when present and from the app theme otherwise, while
     * typeface and font style always come from the app theme; forceLayout asks for a new layout
     * pass after the text changes.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected, FeedReference.FeedTheme feedTheme) {
        TextView text = (tab.getCustomView() != null ? (TextView) tab.getCustomView() : null);
        if (text != null) {
            if (selected) {
                text.setTextColor(feedTheme != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour());
                text.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(text);
                App.getTheme().timelinepicker_selected_fontstyle.apply(text, 14);
            } else {
                text.setTextColor(feedTheme != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour());
                text.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(text);
                App.getTheme().timelinepicker_fontstyle.apply(text, 14);
            }
            text.forceLayout();
        }
    }

    /**
     * Applies a feed's theme to the toolbar and both tab rows, or the app theme when feed is null.
     * The indicator line of each row is hidden (height 0) when its row has no selected tab, or the
     * selected timeline tab is hidden. Section bar colours and both rows' alignments always come
     * from the base section theme, not the feed.
     */
    private void applyFeedTheme(FeedReference feed) {
        if (binding == null) {
            return;
        }

        FeedReference.FeedTheme feedTheme = feed != null ? feed.getTheme(): null;

        int toolbarBackgroundColour = (feedTheme != null ? feedTheme.getToolbarBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour());
        int toolbarTintColour = (feedTheme != null  ? feedTheme.getToolbarTintColour() : App.getTheme().getTimeline_toolbar_tintColour());

        int timelinepicker_backgroundColour = (feedTheme != null ? feedTheme.getTimelinePickerBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour());
        int timelinepicker_tintColour = (feedTheme != null ? feedTheme.getTimelinepicker_tintColour() : App.getTheme().getTimelinepicker_tintColour());

        int timelinepicker_font_colour = (feedTheme != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour());
        int timelinepicker_selected_font_colour = (feedTheme != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour());

        // The logo URL is turned into a string so setToolbarTitleLogo can compare it with the
        // toolbar view's tag.
        String toolbarImageUrl = (feedTheme != null && feedTheme.toolbarLogoImageUrl != null ? feedTheme.toolbarLogoImageUrl.toExternalForm() : null);
        String feedTitle = (feed != null ? feed.title : "");

        binding.tabbar.setTabGravity(baseSectionTabBarTheme.timeline_alignment);
        binding.tabbar.setTabTextColors(timelinepicker_font_colour, timelinepicker_selected_font_colour);
        binding.tabbar.setSelectedTabIndicatorColor(timelinepicker_tintColour);

        TabLayout.Tab currentTab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
        boolean anyTabVisible = currentTab != null && currentTab.view.getVisibility() != View.GONE;
        binding.tabbar.setSelectedTabIndicatorHeight(anyTabVisible ? App.getTheme().getTimelinepicker_selected_lineheight() : 0);
        binding.tabbar.setBackgroundColor(timelinepicker_backgroundColour);

        binding.sectionTabbar.setTabGravity(baseSectionTabBarTheme.collection_alignment);
        binding.sectionTabbar.setBackgroundColor(baseSectionTabBarTheme.background_colour);
        binding.sectionTabbar.setSelectedTabIndicatorColor(baseSectionTabBarTheme.tint_colour);
        binding.sectionTabbar.setSelectedTabIndicatorHeight(binding.sectionTabbar.getSelectedTabPosition() != TabLayout.Tab.INVALID_POSITION ? App.getTheme().getTimelinepicker_selected_lineheight() : 0);

        MaterialToolbarExtKt.setTint(binding.toolbar, toolbarTintColour);
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarBackgroundColour);

        BoltConfig.CustomTab tab = App.getConfig().tab(args.getGroup());
        if (tab == null || !tab.toolbarHidden) {
            BoltTheme.ToolbarTitleMode mode = null;
            if (tab != null) {
                mode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
            }
            if (mode == null) {
                mode = BoltTheme.ToolbarTitleMode.image;
            }
            setToolbarTitleLogo(getContext(), feedTitle, toolbarImageUrl, mode, binding.toolbar, binding.toolbarCustomView);
        }
    }

    /**
     * Sets the toolbar's title or logo for a title mode: none clears both, text shows the title,
     * and image prefers the feed logo, then the theme's toolbar image, then the text title. The
     * URL is stored as the custom view's tag before the asynchronous bitmap load, and the callback
     * applies the drawable only if the tag still matches. Example: if feed A's logo is still
     * loading when feed B sets its own URL, A's late result is dropped.
     */
    public static void setToolbarTitleLogo(Context context, String toolbarTitle, String toolbarImageUrl,
                                           BoltTheme.ToolbarTitleMode mode, MaterialToolbar toolbar, FrameLayout toolbarCustomView) {
        toolbarCustomView.setTag(toolbarImageUrl);

        switch (mode) {
            case none:
                setToolbarLogo(context, toolbarCustomView, null);
                toolbar.setTitle("");
                break;
            case text:
                setToolbarLogo(context, toolbarCustomView, null);
                toolbar.setTitle(toolbarTitle);
                break;
            case image:
                if (toolbarImageUrl != null) {
                    toolbar.setTitle("");
                    BoltBundle.activeBundle.getBitmapDrawable(toolbarImageUrl, (drawable) -> {
                        if (toolbarImageUrl.equals(toolbarCustomView.getTag())) {
                            setToolbarLogo(context, toolbarCustomView, drawable);
                        }
                    });
                } else if (App.getTheme().getTimeline_toolbarImage() != null) {
                    toolbar.setTitle("");
                    setToolbarLogo(context, toolbarCustomView, App.getTheme().getTimeline_toolbarImage());
                } else {
                    setToolbarLogo(context, toolbarCustomView, null);
                    toolbar.setTitle(toolbarTitle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips setting the logo when there is no context.
     */
    public static void setToolbarLogo(Context context, FrameLayout toolbarCustomView, Drawable logoDrawable) {
        if (context != null) {
            MaterialToolbarExtKt.setLogoForToolbarCustomView(toolbarCustomView, logoDrawable);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (binding == null) {
            return;
        }

        // Other configuration changes, such as dark mode or font scale, do nothing here.
        if (orientation == newConfig.orientation) {
            return;
        }

        orientation = newConfig.orientation;

        int position = binding.viewpager.getCurrentItem();

        // The pager is moved to page 0 and back without animation while the listener is ignored,
        // so neither move reselects a feed or sends analytics.
        ignorePageChangedListener = true;
        binding.viewpager.setCurrentItem(0, false);
        binding.viewpager.setCurrentItem(position, false);
        ignorePageChangedListener = false;

        // Saving and then restoring re-runs selectFeed for the current page, which re-selects the
        // matching tabs for the new layout.
        savePersistentState();
        restorePersistentState();

        ensureSelectedTabsVisible();
    }
}
