/*
 * Shows one storefront as a set of swipeable pages, one per filter group, with a matching tab
 * strip and a themed toolbar. onCreateView reads the navigation arguments and the JSON params,
 * then observes the catalog feed state. Each successful emission recomputes which groups have at
 * least one authorised feed and rebuilds the pager, the tabs and the selection. A failed emission
 * shows the error view instead. The selected group for each timeline group is kept in
 * SharedPreferences: it is written on pause and on save, and read back after every rebuild.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StorefrontGroupFragment extends Fragment implements BottomNavDelegate {
    /**
     * Prefix for the SharedPreferences key of the selected filter. The full key is this prefix, an
     * underscore and the timeline group, so group "news" uses "SELECTED_FILTER_news", and every
     * instance showing that group shares it.
     */
    private static final String STATE_SELECTED_FILTER = "SELECTED_FILTER";

    /**
     * Start destination for a tab: the destination id plus an arguments bundle marked as root,
     * with the tab's parameters serialised to a JSON string and no filter set.
     */
    public static Pair<Integer, Bundle> create(final BoltConfig.CustomTab tab) {
        return new Pair<>(R.id.storefront_group_fragment,
                new StorefrontGroupFragmentArgs.Builder(tab.name).setParams(tab.parameters.toString()).setIsRoot(true).build().toBundle());
    }

    /**
     * A filter given here is written to preferences when the new fragment first creates its view,
     * so it becomes the selected page once the feed arrives.
     */
    public static NavDirections direction(final BoltConfig.CustomTab tab, final String filter, final boolean isRoot) {
        return StorefrontGroupFragmentDirections.actionGlobalStorefrontGroup(tab.name)
                .setParams(tab.parameters.toString())
                .setFilter(filter)
                .setIsRoot(isRoot);
    }

    /**
     * Null from onDestroyView until the next onCreateView; every helper checks it because posted
     * runnables, bitmap callbacks and listeners can run after the view is gone.
     */
    private FragmentStorefrontgroupBinding binding;
    private String key;
    private BoltTheme.Storefront theme;
    private JSONObject params;
    private String filterGroupKey;
    /**
     * Group keys configured under "groups" in params; visibleFilterGroups holds the subset with
     * matching feeds, in this order, and its indexes are the pager page and tab indexes.
     */
    private ArrayList<String> filterGroups;
    private final ArrayList<String> visibleFilterGroups = new ArrayList<>();
    /**
     * The "group" navigation argument, used for the config tab lookup, the preferences key and the
     * "timeline_groups" filter attribute.
     */
    private String timelineGroup;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);

        // Merge args with restoredState
        Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
        // Saved state is laid over the arguments, so restored values win; when arguments exist,
        // the merge writes into the fragment's own arguments bundle.
        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
        }
        StorefrontGroupFragmentArgs navArgs = StorefrontGroupFragmentArgs.fromBundle(args);

        timelineGroup = navArgs.getGroup();

        // Called before the feed arrives, so the toolbar at once shows the theme's timeline image
        // or the localised title, according to the tab's title mode.
        updateToolbarTitleLogoFromImageURL(null);
        // The up arrow is wanted only when this screen was pushed, not when it is a root tab.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !navArgs.getIsRoot());

        BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroup);
        if (tab != null) {
            MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getTimeline_toolbar_backgroundColour());
        }

        // A filter passed through navigation is written to preferences at once, so
        // restorePersistentState picks it up once the feed arrives. It is written only when there
        // is no saved state, so a recreated fragment does not write it again over the
        // user's later choice.
        if (savedInstanceState == null && navArgs.getFilter() != null)
            setActiveFilterForGroup(timelineGroup, navArgs.getFilter());

        // A missing "group_by" gives a null filterGroupKey, so filterForGroup then uses only the
        // timeline group.
        params = JSONUtils.parse(navArgs.getParams());

        key = params.optString("key");
        filterGroupKey = JSONUtils.string(params, "group_by", null);
        filterGroups = JSONUtils.getStringArrayList(params.optJSONArray("groups"));
        // The theme may be absent, and then applyStorefrontTheme and updateTab leave colours,
        // fonts and the logo untouched.
        theme = App.getTheme().storefront.get(key);

        if (theme != null) {
            binding.storefrontGroup.setBackgroundColor(theme.background_colour);
        }

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme != null ? theme.background_colour : Color.TRANSPARENT);

        errorViewHelper = new LoadingErrorViewHelper(binding.storefrontgroupError,
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        // Retry shows the mask first; the next state from the feed then reaches the observer below
        // and replaces the mask with pages or an error.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            showLoadingMask();
            App.getCatalogFeed().update();
        });

        // The observer is bound to the view lifecycle and may fire many times. Each result is
        // reduced to authorised feeds, then folded into either the rebuild path or the error path.
        App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), result -> result.filteredByAuthorisedFeeds()
                .fold(feeds -> {
            // Cleared because the list is rebuilt on every emission and is shared with the adapter
            // and the tab styling.
            visibleFilterGroups.clear();

            // Filter out groups that have no visible feeds
            for (String group : filterGroups) {
                final Map<String, String> filterAttributes = filterForGroup(group);
                // A group is kept as soon as one feed matches its attributes. For example, groups
                // ["a","b"] with feeds matching only "b" give visible groups ["b"].
                for (FeedReference feed : feeds) {
                    if (feed.matchesFilter(filterAttributes)) {
                        visibleFilterGroups.add(group);
                        break;
                    }
                }
            }

            if (visibleFilterGroups.isEmpty()) {
                // The fallback ensures the pager always has at least one page; its title key
                // becomes "storefront_<key>_filter_ALL".
                visibleFilterGroups.add("ALL");
            }

            configureStorefrontGroup();
            return null;
        }, error -> {
            // With a null filter, the toolbar falls back to the storefront-level theme colours and
            // logo.
            applyStorefrontTheme(null);
            showError(error);
            return null;
        }));

        return binding.getRoot();
    }

    /**
     * The order matters: the tab bar reads the adapter that configureStorefrontPager installs, and
     * restorePersistentState needs both the adapter and the tabs.
     */
    private void configureStorefrontGroup() {
        if (binding == null) return;
        binding.storefrontgroupError.setVisibility(View.GONE);
        loadingMaskHelper.hide();
        errorViewHelper.hide();
        configureStorefrontPager();
        configureTabBar();
        restorePersistentState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return, the tab strip is scrolled back to the selected tab. The scroll is posted so
        // it runs after layout, and binding is checked again because the view may be destroyed
        // before the runnable runs.
        int position = binding != null ? binding.tabbar.getSelectedTabPosition() : TabLayout.Tab.INVALID_POSITION;

        if (position != TabLayout.Tab.INVALID_POSITION) {
            TabLayout.Tab tab = binding.tabbar.getTabAt(position);

            if (tab != null) {
                binding.tabbar.post(() -> {
                    if (binding != null) {
                        binding.tabbar.setScrollPosition(tab.getPosition(), 0f, true);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The current selection is saved whenever the screen leaves the foreground, so the next
        // instance for the same group reopens on it.
        savePersistentState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager callback holds the adapter and this fragment, so it is unregistered before the
        // binding is dropped.
        if (binding != null && pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
        binding = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Re-inject current state from args back into bundle
        if (getArguments() != null) {
            StorefrontGroupFragmentArgs args = StorefrontGroupFragmentArgs.fromBundle(getArguments());
            outState.putAll(new StorefrontGroupFragmentArgs.Builder(args.getGroup())
                    .setParams(args.getParams())
                    .setIsRoot(args.getIsRoot())
                    .build()
                    .toBundle());
        }
        savePersistentState();
    }

    //region BottomNavDelegate
    @Override
    public void onReselected() {
        // The first reselect scrolls the current page to its top; a reselect while already at the
        // top jumps to the first page.
        if (isScrolledToTop()) {
            goToPage(0);
        } else {
            scrollToTop();
        }
    }

    private void scrollToTop() {
        StorefrontPagerAdapter adapter = binding != null ? (StorefrontPagerAdapter) binding.viewpager.getAdapter() : null;
        if (adapter != null) {
            // getFragment can return null for a page that has not been created, and then nothing
            // scrolls.
            StorefrontFragment fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
            if (fragment != null) {
                fragment.scrollToTop();
            }
        }
    }

    private boolean isScrolledToTop() {
        StorefrontPagerAdapter adapter = binding != null ? (StorefrontPagerAdapter) binding.viewpager.getAdapter() : null;
        StorefrontFragment fragment = (adapter != null) ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        // Reports false when no page fragment exists, so onReselected then calls scrollToTop,
        // which also does nothing.
        return fragment != null && fragment.getScrollYPosition() == 0;
    }

    private void goToPage(int page) {
        RecyclerView.Adapter adapter = binding != null ? binding.viewpager.getAdapter() : null;

        // The bounds check ignores pages outside the adapter's range, including any page while no
        // adapter is set.
        if (adapter != null && adapter.getItemCount() > page && page >= 0) {
            binding.viewpager.setCurrentItem(page);
        }
    }
    //endregion

    public static void setActiveFilterForGroup(String group, String filter) {
        // Static so that callers can preset a group's filter before navigating; apply() writes
        // asynchronously.
        App.getSharedPreferences().edit().putString(STATE_SELECTED_FILTER + "_" + group, filter).apply();
    }

    /**
     * Get the active filter key for selected group. Saves active filter for group in storefront
     */
    private void savePersistentState() {
        // Maps the selected tab position to its group key through the adapter. With no selected
        // tab, or once the view is gone, an empty string is stored for the group instead.
        int position = binding != null ? binding.tabbar.getSelectedTabPosition() : TabLayout.Tab.INVALID_POSITION;

        String filterKey = position != TabLayout.Tab.INVALID_POSITION ?
                ((StorefrontPagerAdapter) binding.viewpager.getAdapter()).getFilterGroup(position) : "";

        setActiveFilterForGroup(timelineGroup, filterKey);
    }

    private void restorePersistentState() {
        if (binding == null) {
            return;
        }

        // Load active filter key for group
        String activeFilter = App.getSharedPreferences().getString(STATE_SELECTED_FILTER + "_" + timelineGroup, null);

        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        int pos = adapter.indexOfFilterGroup(activeFilter);
        // TabLayout.getTabAt returns null for an index outside the tab range, so an unknown filter
        // selects nothing and the pager stays where it is.
        TabLayout.Tab tab = binding.tabbar.getTabAt(pos);
        if (tab != null) {
            // select tab without triggering logging an event
            selectTabWithoutAnalyticsEvent(tab);

            binding.tabbar.post(() -> {
                if (binding != null) {
                    binding.tabbar.setScrollPosition(tab.getPosition(), 0f, true);
                }
            });
        }
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    private void showError(FeedFailure error) {
        // The retry button is offered for every failure type except NO_AUTHORISED_FEEDS.
        errorViewHelper.displayError(error.getMessage(), error.getType() != FeedFailure.Type.NO_AUTHORISED_FEEDS /*showRetry*/);
        loadingMaskHelper.hide();
    }

    private void configureStorefrontPager() {
        if (binding == null) {
            return;
        }

        // A fresh adapter is made on each feed emission, built from the current
        // visibleFilterGroups.
        StorefrontPagerAdapter adapter = new StorefrontPagerAdapter(getChildFragmentManager(),
                getLifecycle(), this, visibleFilterGroups);
        binding.viewpager.setAdapter(adapter);

        // With a single page, swiping is turned off.
        if (visibleFilterGroups.size() == 1) {
            binding.viewpager.setUserInputEnabled(false);
        }

        // The previous callback is dropped first so that rebuilt pagers never stack callbacks.
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }

        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageVisibilityChange(int position, boolean visible) {
                StorefrontFragment fragment = adapter.getFragment(position);
                if (fragment != null) {
                    fragment.onVisibilityChanged(visible);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping changes the page without a tab tap, so the tab is synced without an
                // analytics event, and the toolbar takes the new group's theme.
                applyStorefrontTheme(visibleFilterGroups.get(position));
                if (binding.tabbar.getSelectedTabPosition() != position) {
                    selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
                }
            }

            @Override
            public void onPageSwipeLeft(int fromPosition, int toPosition) {
            }

            @Override
            public void onPageSwipeRight(int fromPosition, int toPosition) {
            }
        };
        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    private void configureTabBar() {
        if (binding == null) {
            return;
        }

        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        int tabCount = adapter.getItemCount();

        // Tabs are rebuilt from scratch on every emission to match the new adapter.
        binding.tabbar.removeAllTabs();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = binding.tabbar.newTab();
            TextView customView = new TextView(App.getContext());
            customView.setText(adapter.getPageTitle(i));
            customView.setMaxLines(1);
            customView.setSingleLine(true);
            customView.setEllipsize(TextUtils.TruncateAt.END);
            customView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(customView);
            binding.tabbar.addTab(tab);

            // Each new tab starts with unselected styling; restorePersistentState later applies
            // selected styling to the chosen tab.
            updateTab(tab, false /* not selected */);
        }

        // We have a filter in a group
        if (tabCount > 1) {
            applyStorefrontTheme(visibleFilterGroups.get(0));

            binding.tabbar.setVisibility(View.VISIBLE);
            // remove shadow
            binding.toolbar.setElevation(0);
        } else {
            applyStorefrontTheme(null);

            binding.tabbar.setVisibility(View.GONE);
            binding.toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        binding.tabbar.setSelectedTabIndicatorHeight(App.getTheme().getTimelinepicker_selected_lineheight());

        // Removing before adding keeps the listener registered only once across rebuilds.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Kept so the callback can be unregistered on rebuild and in onDestroyView.
     */
    private ViewPager2SwipeCallback pageChangedListener;
    /**
     * Programmatic selections detach this listener first, so these callbacks see tab selections
     * made while it is attached, such as taps.
     */
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (binding == null) {
                return;
            }
             // The pager's page is read before selectTab moves it, so oldFilter is the group being
             // left. For example, on page 1 with groups ["a","b","c"], tapping the third tab gives
             // oldFilter "b".
             int currentItemIndex= binding.viewpager.getCurrentItem();

            String oldFilter= null;
            if(currentItemIndex !=-1 && currentItemIndex < visibleFilterGroups.size())
            oldFilter=visibleFilterGroups.get(currentItemIndex);

            // update tab to show selected state
            selectTab(tab);

            TextView customView = (TextView) tab.getCustomView();
            // newFilter is the tab's displayed title text, while oldFilter is a group key from
            // visibleFilterGroups.
            String newFilter =  customView != null ? (String) customView.getText() : null;
            App.getAnalytics().trackStorefrontFilterTapped(newFilter ,timelineGroup,oldFilter);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTab(tab, false /* not selected */);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            scrollToTop();
        }

    };

    /**
     * Start values for the next colour animation, so each tab-strip transition runs from the last
     * applied colours; both begin transparent.
     */
    private int previousTabTintColour = Color.TRANSPARENT;
    private int previousTabBackground = Color.TRANSPARENT;

    /**
     * With no theme nothing changes. A filter without a filtergroups entry uses the storefront
     * toolbar colours and logo. A filter with an entry animates the tab strip and takes the
     * group's toolbar colours and logo.
     */
    private void applyStorefrontTheme(String filter) {
        if (binding == null) {
            return;
        }

        if (theme != null) {
            int tintColour = theme.toolbar_tint_colour;
            int backgroundColour = theme.toolbar_background_colour;
            String logoURL = theme.toolbar_logo_image;

            BoltTheme.Storefront.FilterGroup group = theme.filtergroups.get(filter);
            if (group != null) {
                AnimatorSet set = new AnimatorSet();
                // ObjectAnimator drives the named properties through TabLayout's
                // setSelectedTabIndicatorColor and the view's setBackgroundColor, interpolating as
                // ARGB colours.
                set.play(ObjectAnimator.ofArgb(binding.tabbar, "selectedTabIndicatorColor", previousTabTintColour,
                        group.tint_colour))
                        .with(ObjectAnimator.ofArgb(binding.tabbar, "backgroundColor", previousTabBackground, group
                                .background_colour));
                set.start();

                previousTabTintColour = group.tint_colour;
                previousTabBackground = group.background_colour;

                tintColour = group.toolbar_tint_colour;
                backgroundColour = group.toolbar_background_colour;
                logoURL = group.toolbar_logo_image;
            }

            MaterialToolbarExtKt.setTint(binding.toolbar, tintColour);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, backgroundColour);

            // An empty logo value passes null, which makes the title-mode logic fall back to the
            // theme image or the text title.
            String logoImageURL = TextUtils.isEmpty(logoURL) ? null : BitmapUtils.sourceImageFromSourceSet(logoURL).url;
            updateToolbarTitleLogoFromImageURL(logoImageURL);
        }
    }

    private void updateToolbarTitleLogoFromImageURL(String logoImageURL) {
        if (binding != null) {
            // The tag records the latest requested URL, so a bitmap that arrives late for an older
            // URL is ignored below.
            binding.toolbarCustomView.setTag(logoImageURL);

            BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroup);
            // The tab's title mode comes from the theme, defaulting to image when it has no entry
            // for this tab.
            BoltTheme.ToolbarTitleMode titleMode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
            if (titleMode == null) {
                titleMode = BoltTheme.ToolbarTitleMode.image;
            }

            // none clears both the logo and the title. image prefers the remote logo, then the
            // theme's timeline image, then the localised "screen_title_<tab name>". text always
            // shows that title.
            switch (titleMode) {
                case none:
                    setToolbarLogo(null);
                    binding.toolbar.setTitle("");
                    break;
                case image:
                    if (logoImageURL != null) {
                        binding.toolbar.setTitle("");
                        BoltBundle.activeBundle.getBitmapDrawable(logoImageURL, drawable -> {
                            // The load is asynchronous; the drawable is applied only if the view
                            // still exists and no newer URL has replaced the tag.
                            if(binding != null && logoImageURL.equals(binding.toolbarCustomView.getTag())) {
                                setToolbarLogo(drawable);
                            }
                        });
                    } else if (App.getTheme().getTimeline_toolbarImage() != null) {
                        binding.toolbar.setTitle("");
                        setToolbarLogo(App.getTheme().getTimeline_toolbarImage());
                    } else {
                        setToolbarLogo(null);
                        binding.toolbar.setTitle(StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)));
                    }
                    break;
                case text:
                    setToolbarLogo(null);
                    binding.toolbar.setTitle(StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)));
                    break;
            }
        }
    }

    private void setToolbarLogo(Drawable drawable) {
        if (binding != null) {
            MaterialToolbarExtKt.setLogoForToolbarCustomView(binding.toolbarCustomView, drawable);
        }
    }

    /**
     * The listener is detached so a programmatic selection logs no analytics. Because
     * onTabUnselected also will not run, the previously selected tab is unstyled here by hand.
     */
    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab) {
        if (binding == null) {
            return;
        }

        // unset selected of previous tab without triggering an event to avoid incorrect stats
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);

        int lastIndex = binding.tabbar.getSelectedTabPosition();
        if (lastIndex != TabLayout.Tab.INVALID_POSITION) {
            updateTab(binding.tabbar.getTabAt(lastIndex), false /* not selected */);
        }

        // select() updates TabLayout's own state; selectTab then applies the selected styling and
        // moves the pager.
        tab.select();
        selectTab(tab);

        // Re-add listener
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void selectTab(TabLayout.Tab tab) {
        if (binding == null) {
            return;
        }

        updateTab(tab, true /* selected */);

        // Moving without smooth scroll fires onPageSelected, which applies the theme. The tab is
        // already selected by then, so that callback does not select it again.
        binding.viewpager.setCurrentItem(tab.getPosition(), false);
    }

    private void updateTab(TabLayout.Tab tab, boolean selected) {
        // Styling needs a theme and a filtergroups entry for the group at this tab's index in
        // visibleFilterGroups; otherwise the tab keeps its default look.
        if (theme != null && tab.getPosition() != TabLayout.Tab.INVALID_POSITION) {
            String filter = visibleFilterGroups.get(tab.getPosition());
            BoltTheme.Storefront.FilterGroup group = theme.filtergroups.get(filter);
            if (group != null) {
                Drawable drawable = tab.getIcon();
                if (drawable != null) {
                    drawable.clearColorFilter();
                    drawable.setColorFilter(selected ? group.selected_font_colour : group.font_colour, PorterDuff.Mode.SRC_ATOP);
                }

                TextView customView = (tab.getCustomView() != null) ? (TextView) tab.getCustomView() : null;
                if (customView != null) {
                    customView.setTypeface(selected ? theme.getFilterpicker_selected_font() : theme.getFilterpicker_font());
                    customView.setTextColor(selected ? group.selected_font_colour : group.font_colour);
                    // Text is centred horizontally unless Device.isAmazonDevice is set.
                    customView.setGravity(!Device.isAmazonDevice ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
                }
            }
        }
    }

    private Map<String, String> filterForGroup(String group) {
        // Builds the attribute map a feed must match. For example, timelineGroup "news", group_by
        // "section" and group "sport" give {timeline_groups=news, section=sport}.
        Map<String, String> filter = new HashMap<>();

        // Add parent timelineGroup filter if present.
        if (timelineGroup != null) {
            filter.put("timeline_groups", timelineGroup);
        }

        // Add storefront filter group key and active group
        if (filterGroupKey != null) {
            filter.put(filterGroupKey, group);
        }

        return filter;
    }

    public StorefrontFragment fragmentForGroup(String group) {
        // Each page gets the same attribute map that decided its group's visibility, plus the full
        // storefront params.
        return StorefrontFragment.create(timelineGroup, group, filterForGroup(group), params);
    }

    public String titleForGroup(String group){
        // For key "shop" and group "sport", the lookup name is "storefront_shop_filter_sport".
        return StringUtils.getNamedLocalisableString("storefront_" + key + "_filter_" + group);
    }
}
