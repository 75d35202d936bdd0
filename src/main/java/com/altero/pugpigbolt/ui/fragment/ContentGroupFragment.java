/*
 * Hosts a swipeable pager of stories from one feed, opened from story JSON, a URL or a bare feed
 * id passed as navigation arguments. onCreate merges arguments with saved state into fields, and
 * onCreateView then picks a presentation path. For feeds, the id is resolved to a feed reference
 * and the stories are fetched. They are filtered by partition and authorisation into pagedStories
 * and handed to an ArticleContentPagerAdapter. The story field tracks the current page; setStory
 * refreshes toolbar styling, menu, alternate button, carousel state and paywall read state when it
 * changes. Swipes, scrubber picks, alternate-button taps, link navigation and back presses all
 * lead through onStorySelected or the page callback, which either scroll the existing pager or
 * rebuild it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.databinding.FragmentContentGroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Listens to app bar offsets only to store the latest value for children, and to scrubber events
 * to jump to a page and record analytics.
 */
public class ContentGroupFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, ScrubberFragment.EventListener {
    /**
     * Tag under which the scrubber dialog is registered in the child fragment manager; used to
     * find an existing scrubber again and to reattach this fragment as its listener.
     */
    private static final String SCRUBBER_TAG = "com.altero.pugpigbolt.ui.fragment.ContentGroupFragment.SCRUBBER_TAG";

    /**
     * Null before onCreateView and after onDestroyView; most helpers return early when it is null
     * because callbacks and posted work can arrive after the view is gone.
     */
    private FragmentContentGroupBinding binding = null;
    private ShareStory shareHelper = new ShareStory();

    /**
     * Currently displayed story; set through setStory and cleared in onDestroyView.
     */
    private Story story = null;
    /**
     * Kept across onDestroyView for feed ids starting with "my.", so a recreated view can reuse it
     * instead of looking it up again.
     */
    public FeedReference feedReference = null;
    /**
     * Starts as the EMPTY response so storyFromUrl, loadFeed and navigateToUrl can call it before
     * any fetch without a null check.
     */
    private StoriesFeed.Response storiesFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * Stories the pager and scrubber show: the feed filtered to one partition and to items visible
     * for the auth state, or a single story before the feed arrives.
     */
    private List<Story> pagedStories = null;
    /**
     * Mirrors adapter.hasSpreads after each adapter load so onConfigurationChanged knows whether a
     * configuration change needs the pages rebuilt.
     */
    private boolean pagesContainSpreads = false;
    private LoadingErrorViewHelper errorViewHelper;

    // Transient memory state
    private String json = null;
    private String sourceScreen = null;
    private boolean retainCarouselState = false;
    private String url = null;
    private String feedId = null;
    /**
     * Wall-clock milliseconds of the last onResume, used to measure interaction time in onPause;
     * zero means no resume has been recorded.
     */
    private long resumeTimestamp = 0;
    /**
     * Last offset reported by the app bar, read by children through getAppBarVerticalOffset.
     */
    private int appBarVerticalOffset;
    /**
     * Holds up to 10 alternate thumbnails keyed by URL, so moving back and forth between stories
     * does not download them again.
     */
    private final LruCache<String, Drawable> cachedAltThumbnailDrawables = new LruCache<>(10);
    /**
     * Last requested toolbar visibility; showToolbar drops requests for the same state so the
     * expand animation is not restarted.
     */
    private boolean targetToolbarVisibility = true;

    /**
     * Page callback that keeps story in sync with the visible page, records swipe direction for
     * analytics and tells child content fragments when they become visible or hidden.
     */
    private final ViewPager2SwipeCallback swipeListener = new ViewPager2SwipeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // The adapter can be unset while the first feed load is pending, hence the null checks
            // in each callback.
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
            if (adapter != null) {
                // Pager positions can differ from story indexes when spreads are shown (see
                // spreadIndexToStoryIndex), so the adapter picks the story for the position.
                Story selectedStory = adapter.getBestStoryForIndex(position);
                if (selectedStory != null) {
                    setStory(selectedStory);
                }
            }
        }

        @Override
        public void onPageSwipeLeft(int fromPosition, int toPosition) {
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
            if (adapter != null) {
                Story swipeStory = adapter.getBestStoryForIndex(toPosition);
                if (swipeStory != null) {
                    App.getAnalytics().trackSwipeForward(swipeStory);
                }
            }
        }

        @Override
        public void onPageSwipeRight(int fromPosition, int toPosition) {
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
            if (adapter != null) {
                Story swipeStory = adapter.getBestStoryForIndex(toPosition);
                if (swipeStory != null) {
                    App.getAnalytics().trackSwipeBackward(swipeStory);
                }
            }
        }

        @Override
        public void onPageVisibilityChange(int position, boolean isVisible) {
            // The instanceof test also rejects a null adapter before the feed loads.
            if (binding.viewpager.getAdapter() instanceof ArticleContentPagerAdapter) {
                ContentFragment contentFragment = ((ArticleContentPagerAdapter) binding.viewpager.getAdapter()).getFragment(position);
                if (contentFragment != null) {
                    contentFragment.onVisibilityChanged(isVisible);
                }
            }
        }
    };

    //! Partition of the current story and of the first story shown; back navigation returns to the top partition first
    String activePartition = null;
    /**
     * Set by the first setStory call that yields a non-null partition and never reset afterwards,
     * so later stories cannot change it.
     */
    String topPartition = null;

    /**
     * Navigates through the tab container's nav controller with the arguments onCreate reads back;
     * does nothing if the activity is not a TabContainerActivity. The feed reference is passed as
     * its bundle string form.
     */
    public static void start(Activity activity, String sourceScreen, String feedId, FeedReference feedReference, String storyJson, boolean retainCarouselState) {
        if (activity instanceof TabContainerActivity) {
            ((TabContainerActivity)activity).navigate(NavGraphDirections.actionGlobalContentGroup()
                    .setSourceScreen(sourceScreen)
                    .setFeedId(feedId)
                    .setFeedReference(feedReference != null ? feedReference.toBundleString() : null)
                    .setJson(storyJson)
                    .setRetainCarouselState(retainCarouselState));
        }
    }

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public ContentGroupFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is merged over the arguments, so values from onSaveInstanceState, such as
        // the JSON of the last shown story, win over the original navigation arguments.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
        ContentGroupFragmentArgs args = ContentGroupFragmentArgs.fromBundle(bundle);

        // The null checks keep values this instance already holds in memory.
        if (json == null) {
            json = args.getJson();
        }
        if (sourceScreen == null) {
            sourceScreen = args.getSourceScreen();
        }
        if (url == null) {
            url = args.getUrl();
        }
        if (feedId == null) {
            feedId = args.getFeedId();
        }
        if (feedReference == null) {
            feedReference = FeedReference.feedFromBundleString(args.getFeedReference());
        }
        // Unlike the other fields, retainCarouselState is taken from the arguments on every
        // onCreate.
        retainCarouselState = args.getRetainCarouselState();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content_group, container, false);
        binding.setTheme(App.getTheme());

        // Precedence is story JSON, then URL, then a bare feed id; with none of these the fragment
        // pops itself off the back stack.
        if (json != null) {
            // New story was selected from an app feed, children will feed back when they're ready.
            Story story = new Story(json);
            // An explicit feed id argument wins over the one embedded in the story.
            if (feedId == null) {
                feedId = story.getFeedId();
            }
            presentFeedWithStory(feedId, story);
        } else if (!TextUtils.isEmpty(url)) {
            // New story was selected by URL.
            presentUrl(url);
        } else if (feedId != null) {
            presentFeed(feedId);
        } else {
            App.getLog().d("Loaded story with no target");
            FragmentKt.findNavController(this).popBackStack();
        }

        updateHeaderStyle();
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getContent_toolbar_backgroundColour());
        // Toolbar up navigation goes to onBackPressed so it follows the same partition rule as the
        // system back button.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), view -> onBackPressed());
        // Paired with removeOnOffsetChangedListener in onDestroyView.
        binding.appbarLayout.addOnOffsetChangedListener(this);
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getContent_toolbar_tintColour()));
        // Paired with unregisterOnPageChangeCallback in onDestroyView; the callbacks reach the
        // views through binding.
        binding.viewpager.registerOnPageChangeCallback(swipeListener);

        Drawable contentToolbarImage = App.getTheme().getContent_toolbarImage();
        if (contentToolbarImage != null) {
            MaterialToolbarExtKt.setCenteredLogo(binding.toolbar, contentToolbarImage);
        }

        // Alternate button setup
        binding.alternateButton.setContentDescription(StringUtils.getLocalisableString(R.string.alternate_navigation_button_title));
        Configuration config = getResources().getConfiguration();
        // Example: a 360x640 dp phone gives 360/4 = 90 dp high and (int)67.5 = 67 dp wide; an 800
        // dp-wide tablet gives 200, capped to 150 dp high and 112 dp wide.
        int buttonHeight = Math.min(config.screenWidthDp, config.screenHeightDp) / 4;
        // Cap on large tablets
        if (buttonHeight > 150) {
            buttonHeight = 150;
        }
        int buttonWidth = (int)(buttonHeight * 0.75f);
        ViewGroup.LayoutParams layoutParams = binding.alternateButton.getLayoutParams();
        // Sizes are worked out in dp and converted to pixels for the layout params.
        layoutParams.width = Display.dpToPixels(buttonWidth);
        layoutParams.height = Display.dpToPixels(buttonHeight);
        binding.alternateButton.setLayoutParams(layoutParams);
        binding.alternateButton.invalidate();
        // Tapping opens the loaded story whose absolute URL equals the current story's alternate
        // URL; nothing happens if no loaded story matches.
        binding.alternateButton.setOnClickListener(v -> {
            if (story != null) {
                App.getAnalytics().trackAlternateButtonTapped(story);
                storyFromUrl(story.getAlternateUrl()).ifPresent(this::onStorySelected);
            }
        });

        // Starts with an empty message; fetchStoriesFeed supplies the text through displayError
        // when a fetch fails.
        errorViewHelper = new LoadingErrorViewHelper(
                binding.contentError,
                "",
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry)
        );
        // Retry repeats the whole feed presentation for the current feedId and hides the error
        // view.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            presentFeed(feedId);
            errorViewHelper.hide();
        });

        // Keyed by hashCode so onDestroyView removes the same listener. On an auth change the menu
        // is rebuilt and the current story is reselected with invalidate set, which rebuilds the
        // pages, since loadPagedStories filters by authorisation state.
        App.getAuth().addOnAuthChanged(hashCode(), message -> {
            updateMenuItems();
            App.runDelayedOnMainThread(() -> onStorySelected(story, true), 0);
        });

        // Handle back button
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });

        // Update scrubber if it exists
        Fragment fragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        // A scrubber found under SCRUBBER_TAG, such as one restored with the child fragments, is
        // pointed back at this fragment.
        if (fragment instanceof ScrubberFragment) {
            ((ScrubberFragment)fragment).setEventListener(this);
        }
        return binding.getRoot();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarVerticalOffset = verticalOffset;
    }

    /**
     * Back first tries to return to the top partition by finding a loaded story whose absolute URL
     * equals the current alternate URL, then one whose alternate URL equals the current absolute
     * URL. Example: top partition A, now on B1 whose alternate URL is A1's absolute URL; back
     * opens A1 instead of leaving. Without a match, or when already in the top partition, the back
     * stack is popped.
     */
    private void onBackPressed() {
        // Always try navigating to topPartition first
        if (story != null && topPartition != null && !topPartition.equals(activePartition)) {
            // Try to navigate to story on topPartition by checking alt and absolute urls
            Optional<Story> altStory = storyFromUrl(story.getAlternateUrl());
            if (altStory.isEmpty()) {
                altStory = storyFromAlternateUrl(story.getAbsoluteUrl());
            }

            if (altStory.isPresent()) {
                // If the target is not among the current pages, onStorySelected rebuilds them
                // around its partition.
                onStorySelected(altStory.get());
            } else {
                FragmentKt.findNavController(this).popBackStack();
            }
        } else {
            FragmentKt.findNavController(this).popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimestamp = new Date().getTime();
    }

    @Override
    public void onPause() { // N.B. This fires when activity loses focus
        // Adds the milliseconds elapsed since the last resume to the interaction time.
        if (resumeTimestamp > 0) {
            ReviewManager.addTimeInteracted(new Date().getTime() - resumeTimestamp);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing story makes the next setStory treat any story as new and reapply header, menu
        // and button state.
        story = null;
        // The feed reference is kept only for feed ids starting with "my."; any other is looked up
        // again the next time the view is created.
        if (feedId == null || !feedId.startsWith("my.")) {
            feedReference = null;
        }
        // Uses the same hashCode key as the registration in onCreateView.
        App.getAuth().removeOnAuthChanged(hashCode());

        // Listeners are detached before the binding is dropped, since they reach the views through
        // it.
        if (binding != null) {
            binding.viewpager.unregisterOnPageChangeCallback(swipeListener);
            binding.appbarLayout.removeOnOffsetChangedListener(this);
            binding = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // State is written in the same argument format onCreate reads, so restoring goes through
        // ContentGroupFragmentArgs.fromBundle and reopens on the story held in json.
        ContentGroupFragmentArgs.Builder builder = new ContentGroupFragmentArgs.Builder();
        builder.setJson(json);
        builder.setSourceScreen(sourceScreen);
        builder.setRetainCarouselState(retainCarouselState);
        builder.setUrl(url);
        builder.setFeedId(feedId);
        builder.setFeedReference(feedReference != null ? feedReference.toBundleString() : null);
        outState.putAll(builder.build().toBundle());

        // Calls suppressSavedState on the bound adapter before the base class saves; on restore
        // the pager is rebuilt from the JSON and feed arguments above.
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            adapter.suppressSavedState();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reinit adapter if necessary to handle spreads
        if (pagesContainSpreads) {
            // Setting invalidate forces new pages and a new adapter, so the spreads are laid out
            // again for the new configuration.
            onStorySelected(story, true);
        }
    }

    @Override
    public void onScrubberItemSelected(Story item, int position) {
        // Null scrubber items are ignored; analytics record the chosen item and its position.
        if (item != null) {
            onStorySelected(item);
            App.getAnalytics().trackScrubberItemSelected(item, position);
        }
    }

    @Override
    public void onScrubberOpen() {
        App.getAnalytics().trackScrubberOpen(feedId);
    }

    @Override
    public void onScrubberClose() {
        App.getAnalytics().trackScrubberClose(feedId);
    }

    /**
     * Returns null before the view exists, after it is destroyed, or while no adapter has been
     * set.
     */
    private ArticleContentPagerAdapter getBoundAdapter() {
        return binding != null ? (ArticleContentPagerAdapter) binding.viewpager.getAdapter() : null;
    }

    /**
     * Queried from outside this fragment; returns false until the pager has an adapter that allows
     * spreads.
     */
    public boolean allowSpreads() {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        return adapter != null && adapter.allowSpreads;
    }

    /**
     * Delegates to the adapter; null when there is no adapter.
     */
    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            return adapter.getSpreadPagesContainingPdfUrl(pdfUrl);
        }
        return null;
    }

    private Pair<Story,Story> getFullSpreadPagesFromStory(Story fromStory) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            return adapter.getFullSpreadPagesFromStory(fromStory);
        }
        return null;
    }

    /**
     * Converts the pager's current spread position to a story index, which the scrubber and the
     * saved-stories calls take; 0 when there is no adapter.
     */
    private int getVisiblePagerStoryIndex() {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            return adapter.spreadIndexToStoryIndex(binding.viewpager.getCurrentItem());
        }
        return 0;
    }

    /**
     * Returns the story's index in the adapter, or 0 without an adapter.
     */
    private int getPagerIndexFromStory(Story story) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            return adapter.getStoryIndex(story);
        }
        return 0;
    }

    /**
     * First loaded article whose absolute URL equals url; empty when the feed response is not
     * successful or url is empty. storyFromAlternateUrl below does the same match on alternate
     * URLs.
     */
    private Optional<Story> storyFromUrl(String url) {
        if (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(url)) {
            return storiesFeedResponse.getArticles().stream()
                .filter(s -> s.getAbsoluteUrl().equals(url))
                .findFirst();
        } else {
            return Optional.empty();
        }
    }

    private Optional<Story> storyFromAlternateUrl(String url) {
        if (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(url)) {
            return storiesFeedResponse.getArticles().stream()
                .filter(s -> s.getAlternateUrl().equals(url))
                .findFirst();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Switches the current story and, with a successful response, adopts that response and
     * resolves the feed reference again before reloading pages. Ignored until the pager has an
     * adapter.
     */
    public void setStoryContext(Story selectedStory, StoriesFeed.Response storiesFeedResponse) {
        if (binding == null || binding.viewpager.getAdapter() == null) {
            return;
        }

        // Computed before setStory replaces story: a reload is forced when moving from no story,
        // or a story without a PDF URL, to one with a PDF URL. The flag reaches setItems in
        // loadFeed.
        boolean shouldReloadAdapter = (story == null || story.getPdfUrl() == null) && selectedStory.getPdfUrl() != null;

        // Update story and reset state in case feedId has changed
        setStory(selectedStory);
        // The feed id follows the selected story, so a story from another feed switches this
        // fragment to that feed.
        feedId = selectedStory.getFeedId();

        if (storiesFeedResponse.isSuccessful()) {
            this.storiesFeedResponse = storiesFeedResponse;
            // The response is stored first; the reference lookup is asynchronous and loadFeed runs
            // in its callback.
            App.getCatalogFeed().getFeedByFeedId(feedId, feedReference -> {
                setFeedReference(feedReference);
                loadFeed(shouldReloadAdapter);
            });
        }
    }

    /**
     * The menu depends on the reference's allowNavigator, so it is rebuilt whenever the reference
     * changes.
     */
    private void setFeedReference(FeedReference feedReference) {
        this.feedReference = feedReference;
        updateMenuItems();
    }

    private void setStory(Story selectedStory) {
        // A matching id means the same story, so the refreshes below are skipped; page callbacks
        // after a programmatic selection therefore cause no repeated work.
        if (story != null && selectedStory != null && story.getId().equals(selectedStory.getId())) {
            return;
        }

        story = selectedStory;
        activePartition = null;
        // json mirrors the current story so onSaveInstanceState restores the page last viewed.
        json = story != null ? story.toString() : null;
        if (story != null) {
            // Use the story's partition, except on the saved timeline
            activePartition = isSavedTimeline() ? null : story.getPartition();
            if (this.topPartition == null) {
                this.topPartition = activePartition;
            }
        }
        // Header, menu, alternate button, carousel state and paywall read are refreshed from the
        // new story; the three view helpers return early without a binding.
        updateHeaderStyle();
        updateMenuItems();
        updateAlternateButton();
        storeCarouselPositionIfPossible();
        App.getPaywallManager().read(story);

        // Every story change asks for the app bar to be expanded again.
        showToolbar(true);
    }

    /**
     * Animated expand or collapse of the app bar; since the target starts as true, a first request
     * to show does nothing.
     */
    public void showToolbar(boolean show) {
        if (binding == null || show == targetToolbarVisibility) {
            return;
        }
        targetToolbarVisibility = show;
        binding.appbarLayout.setExpanded(show, true);
    }

    /**
     * Handles a link from content: the URL is mapped through the feed reference's rewriter, or the
     * response's when there is no reference, and the matching loaded story is opened. Returns
     * false when url is null, no rewriter exists or no story matches.
     */
    public boolean navigateToUrl(String url) {
        if (url != null) {
            URLRewriter urlRewriter = null;
            if (feedReference != null) {
                urlRewriter = feedReference.urlRewriter;
            } else if (storiesFeedResponse.isSuccessful()) {
                urlRewriter = storiesFeedResponse.urlRewriter;
            }

            if (urlRewriter != null) {
                String absoluteUrl = urlRewriter.sourceURL(url);
                Optional<Story> story = storyFromUrl(absoluteUrl);
                if (story.isPresent()) {
                    onStorySelected(story.get());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Presents a feed without a known story; loadFeed then opens the feed's first article.
     */
    private void presentFeed(String feedId) {
        presentFeedWithStory(feedId, null);
    }

    /**
     * Showing the known story first gives a one-page pager while the feed is still loading.
     */
    private void presentFeedWithStory(String feedId, Story story) {
        if (story != null) {
            loadInitialStory(story);
        }

        // The saved stories feed is loaded directly, without a feed reference
        if (feedId.equals(StoryManager.getSavedFeedId())) {
            storiesFeedResponse = StoriesFeed.Response.saved();
            loadFeed(false);
        } else {
            // We already have a matching feed reference, use it
            if (feedReference != null && feedId.equals(feedReference.identifier)) {
                fetchStoriesFeed();
            } else {
                // Otherwise the reference is looked up by id before the stories are fetched.
                fetchStoriesFeed(feedId);
            }
        }
    }

    /**
     * Two steps: resolve the reference and store it, which refreshes the menu, then fetch the
     * stories for it.
     */
    private void fetchStoriesFeed(String feedId) {
        App.getCatalogFeed().getFeedByFeedId(feedId, reference -> {
            setFeedReference(reference);
            fetchStoriesFeed();
        });
    }

    private void fetchStoriesFeed() {
        // Results are posted to the main looper before state or views are touched.
        StoriesFeed.fetch(feedReference, Timeout.distantFuture, response -> {
            if (response.isSuccessful()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    storiesFeedResponse = response;
                    loadFeed(false);
                });
            } else if (response.error != null && binding != null && binding.viewpager.getAdapter() == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // When offline, the localised not-online text replaces the error's own
                    // message.
                    String displayMessage = App.getDevice().isConnected() ? response.error.getMessage() : StringUtils.getLocalisableString(R.string.not_online_message);
                    errorViewHelper.displayError(displayMessage, true);
                });
            }
        });
    }

    /**
     * Applies only while no adapter is set, so it never replaces pages that are already showing.
     */
    private void loadInitialStory(Story story) {
        if (binding != null && binding.viewpager.getAdapter() == null) {
            pagedStories = List.of(story);
            loadAdapter();
            setStory(story);
        }
    }

    /**
     * Picks the story to open (the current one, or the feed's first article), builds its
     * partition's pages and either updates the existing adapter or creates a new one.
     */
    private void loadFeed(boolean shouldReloadAdapter) {
        Story openedStory = story != null ? story : storiesFeedResponse.getFirstArticle();

        List<Story> pagedStories = loadPagedStories(openedStory);
        Story adapterSelectedStory = null;
        if (story != null) {
            // The current story is matched by absolute URL rather than by object identity.
            adapterSelectedStory = pagedStories.stream().filter(s -> s.getAbsoluteUrl().equals(story.getAbsoluteUrl())).findFirst().orElse(null);
            if (adapterSelectedStory == null) {
                // Never reload if current story not in paged set
                return;
            }
        }

        this.pagedStories = pagedStories;

        // initialItem is the story's index in the new pages, or -1 when no story was current.
        int initialItem = adapterSelectedStory != null ? pagedStories.indexOf(adapterSelectedStory) : -1;
        if (binding != null && binding.viewpager.getAdapter() != null) {
            // viewPager is not ready to receive data when we're still laying it out in the current run loop, hence the
            // need to delay settings items on the pager
            binding.viewpager.post(() -> {
                if (binding == null) {
                    return;
                }
                ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();
                // setItems receives the new list, the target index, the current pager position and
                // the reload flag.
                adapter.setItems(this.pagedStories, initialItem, binding.viewpager.getCurrentItem(), shouldReloadAdapter);
                pagesContainSpreads = adapter.hasSpreads;
                // Posted again so the scrubber is refreshed after the pager has taken the new
                // items.
                binding.viewpager.post(this::updateScrubber);
            });
        } else {
            loadAdapter();
        }
        // When openedStory has the same id as the current story, setStory changes nothing.
        setStory(openedStory);
    }

    private void onStorySelected(Story story) {
        onStorySelected(story, false);
    }

    /**
     * Moves the pager to story, or to the feed's first article when story is null. If the story
     * has no page in the adapter, or invalidate is set, the pages are rebuilt for its partition
     * and a new adapter jumps there without animation; otherwise the existing pager scrolls there
     * with animation.
     */
    private void onStorySelected(Story story, boolean invalidate) {
        ArticleContentPagerAdapter adapter = binding != null ? (ArticleContentPagerAdapter)binding.viewpager.getAdapter() : null;
        Story selectedStory = story != null ? story : storiesFeedResponse.getFirstArticle();
        if (adapter != null && selectedStory != null) {
            int pagerIndex = adapter.getSpreadIndexOf(selectedStory);
            if (invalidate || pagerIndex == -1) {
                pagedStories = loadPagedStories(selectedStory);
                ArticleContentPagerAdapter newAdapter = loadAdapter();
                if (newAdapter != null) {
                    binding.viewpager.setCurrentItem(newAdapter.getSpreadIndexOf(selectedStory, 0), false);
                }
            } else {
                binding.viewpager.setCurrentItem(pagerIndex);
            }
            setStory(selectedStory);
        }
    }

    private List<Story> loadPagedStories(Story openedStory) {
        // In saved timeline don't restrict by partition, but on other timelines limit story swiping
        // to the opened story's partition
        String partition = !isSavedTimeline() && openedStory != null ? openedStory.getPartition() : null;
        // Example: opening a story in partition B of a feed with A1, B1, B2 gives [B1, B2], minus
        // any not visible for the auth state. A null partition on the opened story means no
        // partition filter at all.
        return storiesFeedResponse.getArticles().stream()
                .filter(s -> (partition == null || partition.equals(s.getPartition())) && s.isVisibleForAuthorisationState())
                .collect(Collectors.toList());
    }

    /**
     * Replaces the pager adapter with a new one over pagedStories and updates pagesContainSpreads;
     * returns null without a binding.
     */
    private ArticleContentPagerAdapter loadAdapter() {
        if (binding == null) {
            return null;
        }

        ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(this, sourceScreen, feedId, pagedStories);
        binding.viewpager.setAdapter(adapter);
        pagesContainSpreads = adapter.hasSpreads;
        return adapter;
    }

    /**
     * URL mode uses the URL constructor of the adapter; no feed is fetched here, so pagedStories
     * stays unset.
     */
    private void presentUrl(String url) {
        if (binding != null) {
            binding.viewpager.setAdapter(new ArticleContentPagerAdapter(this, sourceScreen, url));
        }
    }

    /**
     * Refreshes an existing scrubber with the current pages and position; isAdded is checked
     * because the child fragment manager needs the fragment to be attached.
     */
    private void updateScrubber() {
        if (binding == null || !isAdded()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        if (fragment instanceof ScrubberFragment) {
            ((ScrubberFragment)fragment).setItems(pagedStories, getVisiblePagerStoryIndex());
        }
    }

    private void updateHeaderStyle() {
        if (binding == null) {
            return;
        }
        BoltTheme theme = App.getTheme();
        // Title, tint and background come from the story's header style; with no story the theme's
        // content toolbar colours and an empty title are used.
        CharSequence title = (story == null || TextUtils.isEmpty(story.getHeaderStyle().getDisplay())) ? "" : BoltTheme.styledStringWithFont(story.getHeaderStyle().getDisplay(), theme.getContent_toolbar_titleFont());
        int tintColour = story != null ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();
        int backgroundColour = story != null ? story.getHeaderStyle().getBackgroundColour() : theme.getContent_toolbar_backgroundColour();
        binding.toolbar.setTitle(title);
        binding.toolbar.setTitleTextColor(tintColour);
        binding.toolbar.setBackgroundColor(backgroundColour);
        // The navigation icon is tinted again each time so it matches the new tint colour.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), tintColour));

        // Header style is reflected in status bar
        Activity activity = getActivity();
        if (activity != null) {
            ThemeUtils.themeStatusBar(activity.getWindow(), backgroundColour);
        }
    }

    private void updateMenuItems() {
        if (binding == null) {
            return;
        }
        Menu menu = binding.toolbar.getMenu();
        // The menu is rebuilt from scratch on every call, so repeated calls never duplicate items.
        menu.clear();

        // Menu items are only added once a story is set
        if (story != null) {
            BoltTheme theme = App.getTheme();
            int tintColour = story != null ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();
            // Disable menu in paywall mode
            boolean enableMenu = !App.getPaywallManager().isLocked(story);

            // The navigator item appears only when the feed reference allows it; it opens the
            // scrubber.
            if (feedReference != null && feedReference.allowNavigator()) {
                MenuItem scrubberItem = MenuUtils.addMenuItem(
                    menu,
                    R.id.scrubber_navigator,
                    StringUtils.getLocalisableString(R.string.menu_content_navigator),
                    BoltTheme.getTintedDrawable(theme.getContent_navigate_iconImage(), tintColour, true)
                );
                scrubberItem.setOnMenuItemClickListener(this::onMenuItemScrubberClicked);
                MenuUtils.setEnabled(scrubberItem, enableMenu);
            }

            MenuItem saveMenuItem;
            // Saved and unsaved states use different item ids, icons and handlers; each handler
            // rebuilds the menu, which flips the item.
            if (StoryManager.isSaved(story)) {
                saveMenuItem = MenuUtils.addMenuItem(
                    menu,
                    R.id.menu_saved,
                    StringUtils.getLocalisableString(R.string.menu_content_unsave),
                    BoltTheme.getTintedDrawable(theme.getContent_unsave_iconImage(), tintColour, true)
                );
                saveMenuItem.setOnMenuItemClickListener(this::onMenuItemSavedClicked);
            } else {
                saveMenuItem = MenuUtils.addMenuItem(
                    menu,
                    R.id.menu_save,
                    StringUtils.getLocalisableString(R.string.menu_content_save),
                    BoltTheme.getTintedDrawable(theme.getContent_save_iconImage(), tintColour, true)
                );
                saveMenuItem.setOnMenuItemClickListener(this::onMenuItemSaveClicked);
            }
            // Visibility comes from the theme, while enablement depends on the paywall.
            saveMenuItem.setVisible(theme.getContent_saveButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
            MenuUtils.setEnabled(saveMenuItem, enableMenu);

            MenuItem shareMenuItem = MenuUtils.addMenuItem(
                menu,
                R.id.menu_share,
                StringUtils.getLocalisableString(R.string.menu_content_share),
                BoltTheme.getTintedDrawable(theme.getContent_share_iconImage(), tintColour, true)
            );
            shareMenuItem.setVisible(theme.getContent_shareButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
            shareMenuItem.setOnMenuItemClickListener(this::onMenuItemShareClicked);

            // Sharing also requires the story to be marked shareable
            enableMenu = enableMenu && story.isShareable();
            MenuUtils.setEnabled(shareMenuItem, enableMenu);

            MaterialToolbarExtKt.adjustButtonSpacing(binding.toolbar);
        }
    }

    /**
     * Opens the scrubber dialog, creating it on first use or refreshing an existing hidden one;
     * does nothing while it is already showing or before any pages exist. Returns true to consume
     * the click.
     */
    private boolean onMenuItemScrubberClicked(MenuItem menuItem) {
        if (pagedStories == null) {
            return true;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        ScrubberFragment scrubber = fragment instanceof ScrubberFragment ? (ScrubberFragment)fragment : null;
        if (scrubber == null) {
            scrubber = new ScrubberFragment();
            scrubber.setItems(pagedStories, getVisiblePagerStoryIndex());
            scrubber.setEventListener(this);
        } else if (scrubber.getDialog() != null && scrubber.getDialog().isShowing()) {
            // Already visible
            return true;
        } else {
            scrubber.setItems(pagedStories, getVisiblePagerStoryIndex());
        }
        if (!scrubber.isAdded()) {
            scrubber.show(getChildFragmentManager(), SCRUBBER_TAG);
        }
        return true;
    }

    private boolean onMenuItemShareClicked(MenuItem menuItem) {
        if (story != null) {
            shareHelper.shareItem(story);
        }
        return true;
    }

    /**
     * Saves the story, or both halves of its spread when the adapter returns one, each with its
     * own pager index. A half with auto affinity is stored with right for the second page and left
     * for the first.
     */
    private boolean onMenuItemSaveClicked(MenuItem menuItem) {
        if (story != null) {
            Pair<Story, Story> spreadPages = getFullSpreadPagesFromStory(story);
            if (spreadPages != null) {
                if (spreadPages.second != null) {
                    StoryManager.addToSaved(spreadPages.second, getPagerIndexFromStory(spreadPages.second), storyObject -> {
                        // If auto affinity has been adjusted by Pager, hard patch the json object to persist this
                        if (storyObject != null && spreadPages.second.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                            JSONUtils.put(storyObject, "spread_affinity", Story.SpreadAffinity.right.name());
                        }
                    });
                }
                if (spreadPages.first != null) {
                    StoryManager.addToSaved(spreadPages.first, getPagerIndexFromStory(spreadPages.first), storyObject -> {
                        // If auto affinity has been adjusted by Pager, hard patch the json object to persist this
                        if (storyObject != null && spreadPages.first.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                            JSONUtils.put(storyObject, "spread_affinity", Story.SpreadAffinity.left.name());
                        }
                    });
                }
            } else {
                // Without spreads the visible pager story index is stored.
                StoryManager.addToSaved(story, getVisiblePagerStoryIndex());
            }
            AppUtils.vibrate();
            updateMenuItems();
        }
        return true;
    }

    /**
     * Mirror of the save handler: removes both spread halves by their indexes, or the single
     * story.
     */
    private boolean onMenuItemSavedClicked(MenuItem menuItem) {
        if (story != null) {
            Pair<Story, Story> spreadPages = getFullSpreadPagesFromStory(story);
            if (spreadPages != null) {
                if (spreadPages.first != null) {
                    StoryManager.removeFromSaved(spreadPages.first, getPagerIndexFromStory(spreadPages.first));
                }
                if (spreadPages.second != null) {
                    StoryManager.removeFromSaved(spreadPages.second, getPagerIndexFromStory(spreadPages.second));
                }
            } else {
                StoryManager.removeFromSaved(story, getVisiblePagerStoryIndex());
            }
            AppUtils.vibrate();
            updateMenuItems();
        }
        return true;
    }

    /**
     * True when showing the saved stories feed, where partitions are ignored and the alternate
     * button is hidden.
     */
    private boolean isSavedTimeline() {
        return feedId != null && feedId.equals(StoryManager.getSavedFeedId());
    }

    /**
     * Shows the current story's alternate thumbnail, or fades the button out when there is no
     * story, on the saved timeline, with no thumbnail URL or when the story is paywall-locked.
     */
    private void updateAlternateButton() {
        if (binding == null) {
            return;
        }
        if (story == null || isSavedTimeline()) {
            binding.alternateButton.crossFadeTo(null);
            return;
        }

        String alternateUrl = story.getAlternateThumbnailUrl();
        // The URL is kept as the view tag so a late download can check it still belongs to the
        // current story.
        binding.alternateButton.setTag(alternateUrl);

        // Don't expose alternate button when under paywall
        boolean locked = App.getPaywallManager().isLocked(story);
        if (TextUtils.isEmpty(alternateUrl) || locked) {
            binding.alternateButton.crossFadeTo(null);
            return;
        }

        Drawable drawable = cachedAltThumbnailDrawables.get(alternateUrl);
        if (drawable == null) {
            // Download thumbnail and cache if possible
            binding.alternateButton.post(() -> {
                // Posted so the button has been laid out and its width and height can serve as the
                // requested size.
                BoltBundle.activeBundle.getBitmapDrawable(alternateUrl, new Size(binding.alternateButton.getWidth(), binding.alternateButton.getHeight()), bitmapDrawable -> {
                    // Results for an earlier story, or arriving after the view is gone, are
                    // dropped by comparing with the tag.
                    if (binding != null && alternateUrl.equals(binding.alternateButton.getTag())) {
                        if (bitmapDrawable != null) {
                            cachedAltThumbnailDrawables.put(alternateUrl, bitmapDrawable);
                        } else {
                            // A failed download shows a 1x1 white bitmap and is not cached, so it
                            // is requested again next time.
                            bitmapDrawable = new BitmapDrawable(getResources(), BitmapUtils.createSolidBitmap(1, 1, Color.WHITE));
                        }
                        binding.alternateButton.crossFadeTo(bitmapDrawable);
                    }
                });
            });
        } else {
            binding.alternateButton.crossFadeTo(drawable);
        }
    }

    /**
     * With retainCarouselState set, records the story's absolute URL and partition as the edition
     * state of its feed, preferring this fragment's feedId over the story's own.
     */
    private void storeCarouselPositionIfPossible() {
        if (!retainCarouselState) {
            return;
        }
        String feedId = this.feedId != null ? this.feedId : (story != null ? story.getFeedId() : null);
        if (TextUtils.isEmpty(feedId) || story == null || TextUtils.isEmpty(story.getAbsoluteUrl())) {
            return;
        }
        App.getEditionLibrary().setEditionUserState(feedId, story.getAbsoluteUrl(), story.getPartition());
    }

    /**
     * Returns the app bar to callers, or null when there is no view.
     */
    public AppBarLayout getAppbarLayout() {
        return binding != null ? binding.appbarLayout : null;
    }

    public int getAppBarVerticalOffset() {
        return appBarVerticalOffset;
    }
}
