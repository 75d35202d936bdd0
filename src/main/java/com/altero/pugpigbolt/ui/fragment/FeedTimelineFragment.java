/*
 * Shows one stories feed as a web-view timeline, either standalone with its own toolbar or
 * embedded inside a TimelineGroupFragment. onCreate resolves the feed reference through a
 * FeedResultViewModel and starts asyncDownload, which fetches the feed through StoriesFeed and
 * hands each result to handleResponse on the main thread. handleResponse stores successful
 * stories, refreshes the update times, tells the page and calls showTimeline. The page is only
 * revealed once both the web page and the content are ready. The page reads the update times back
 * through the FeedTimelineBridge JavaScript interface.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * isDynamic is true when the fragment has no TimelineGroupFragment parent; it then owns its view
 * model and draws its own toolbar.
 */
public class FeedTimelineFragment extends TimelineFragment {

    /**
     * Owned by this fragment when standalone, or shared with the parent group fragment when
     * embedded.
     */
    private FeedResultViewModel viewModel    = null;
    private FeedReference      feedReference = null;
    protected String           storyAnchorId = null;
    /**
     * Starts as EMPTY so getStories and getTimelineInfo have data before the first fetch; only a
     * successful response replaces it.
     */
    private StoriesFeed.Response storyFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * Becomes true on the first successful fetch and is never reset, so later failures leave the
     * shown timeline in place.
     */
    private boolean              isContentReady    = false;
    /**
     * Guards asyncDownload so only one fetch is in flight; it is cleared on the main thread before
     * the response is handled.
     */
    private boolean              isContentFetching = false;
    /**
     * Holds "dateTime" and "lastCheckedDateTime", served to the page as JSON by
     * FeedTimelineBridge.updateTime.
     */
    private final JSONObject   updateTimeInfo       = new JSONObject();
    /**
     * Set at the end of onBindView and cleared in onUnbindView; broadcast handlers act only while
     * it is true.
     */
    private boolean            hasCreatedView       = false;
    private View               adView               = null;
    private boolean            isDynamic            = false;
    private DateFormat         dateFormat;
    /**
     * Sum of absolute scroll deltas, used to mark the feed viewed; it is never reset.
     */
    private int                totalScrolledY       = 0;

    /**
     * Builds the arguments bundle directly, for embedding the fragment without navigation.
     */
    public static Fragment create(final String feedId, final String storyAnchorId) {
        final FeedTimelineFragment feedTimelineFragment = new FeedTimelineFragment();
        final Bundle arguments = new FeedTimelineFragmentArgs.Builder().setFeedId(feedId).setStoryAnchorId(storyAnchorId).build().toBundle();
        feedTimelineFragment.setArguments(arguments);
        return feedTimelineFragment;
    }

    /**
     * The analytics tab group defaults to "Dynamic" and is replaced only by a non-null argument; a
     * null filter group is left unset.
     */
    public static NavDirections directionForFeedId(String feedId, String analyticsTabGroup, String analyticsFilterGroup, boolean retainCarouselState) {
        NavGraphDirections.ActionGlobalDynamicTimeline action = NavGraphDirections.actionGlobalDynamicTimeline()
                .setFeedId(feedId)
                .setAnalyticsTabGroup("Dynamic")
                .setRetainCarouselState(retainCarouselState);

        if (analyticsTabGroup != null) {
            action.setAnalyticsTabGroup(analyticsTabGroup);
        }
        if (analyticsFilterGroup != null) {
            action.setAnalyticsFilterGroup(analyticsFilterGroup);
        }
        return action;
    }

    /**
     * Like directionForFeedId but keyed by a dynamic feed string instead of a feed id, and
     * retainCarouselState is not set.
     */
    public static NavDirections directionForDynamicFeed(String dynamicFeed, String analyticsTabGroup, String analyticsFilterGroup) {
        NavGraphDirections.ActionGlobalDynamicTimeline action = NavGraphDirections.actionGlobalDynamicTimeline()
                .setDynamicFeed(dynamicFeed)
                .setAnalyticsTabGroup("Dynamic");
        if (analyticsTabGroup != null) {
            action.setAnalyticsTabGroup(analyticsTabGroup);
        }
        if (analyticsFilterGroup != null) {
            action.setAnalyticsFilterGroup(analyticsFilterGroup);
        }
        return action;
    }

    @Override
    FeedReference getFeedReference() {
        return feedReference;
    }

    @Override
    String getFeedId() {
        // Null until the feed reference has been resolved.
        return feedReference != null ? feedReference.identifier : null;
    }

    @Override
    String getTitle() {
        // For a draft feed titled "News" this gives "[Draft] News"; it is empty while the
        // reference is unresolved.
        return feedReference != null ? ((feedReference.isDraft) ? "[Draft] " + feedReference.title : feedReference.title) : "";
    }

    @Override
    protected String getType() {
        return ScreenType.Timeline.name();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return viewModel.getAnalyticsScreenName(this.getFeedId());
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return viewModel.getAnalyticsTabGroup();
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return viewModel.getAnalyticsFilterGroup();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        // Falls back to the app-wide rewriter while the feed reference is unresolved.
        return feedReference != null ? feedReference.urlRewriter : App.getURLWriter();
    }

    @Override
    protected JSONArray getStories() {
        return storyFeedResponse.getStories();
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // "metadata" is added only when the response metadata has at least one key, so an empty
        // object is omitted.
        final Map<String, JSONObject> timelineInfo = new HashMap<>();
        if (feedReference != null) {
            timelineInfo.put("feedReference", feedReference.rawEntry);
        }

        final JSONObject metadata = storyFeedResponse.getMetadata();
        if (metadata.length() > 0) {
            timelineInfo.put("metadata", metadata);
        }

        return timelineInfo;
    }

    @Override
    protected boolean getRetainCarouselState() {
        return viewModel.getRetainCarouselState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle arguments;
        if (this.getArguments() != null) {
            arguments = this.getArguments();
        } else {
            arguments = new Bundle();
        }

        // Saved state is merged over the arguments, so saved values win for shared keys.
        if (savedInstanceState != null) {
            arguments.putAll(savedInstanceState);
        }

        final FeedTimelineFragmentArgs args = FeedTimelineFragmentArgs.fromBundle(arguments);

        // When embedded, the parent's view model is reused so both fragments see the same feed
        // list. Standalone, the tab group falls back to the screen group when unset.
        final boolean hasGroupParent = getParentFragment() instanceof TimelineGroupFragment;
        isDynamic = !hasGroupParent;
        if (!hasGroupParent) {
            FeedResultViewModel.Factory factory = new FeedResultViewModel.Factory(
                    null,
                    args.getFeedId(),
                    null,
                    args.getDynamicFeed(),
                    args.getAnalyticsScreenGroup(),
                    args.getAnalyticsTabGroup() != null ? args.getAnalyticsTabGroup() : args.getAnalyticsScreenGroup(),
                    args.getAnalyticsFilterGroup(),
                    args.getRetainCarouselState()
            );
            viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);
        } else {
            viewModel = new ViewModelProvider(requireParentFragment()).get(FeedResultViewModel.class);
        }

        storyAnchorId = args.getStoryAnchorId();

        feedReference = viewModel.getFeedReference(args.getFeedId());

        // While the reference is unknown, asyncDownload below does nothing. This one-shot observer
        // re-resolves the reference on the first feed result, removes itself and starts the load.
        if (feedReference == null) {
            // Feed not known yet: wait for the feed result once, then load
            LiveData<FeedResult> result = viewModel.getFeedResult();
            result.observe(this, new Observer<FeedResult>() {
                @Override
                public void onChanged(FeedResult feedResult) {
                    feedReference = viewModel.getFeedReference(args.getFeedId());
                    result.removeObserver(this);
                    asyncDownload(true, null, "loading after OPDS");
                }
            });
        }

        App.getLog().d("Feed %stimeline %s (%s) created", (isDynamic ? "dynamic " : ""), args.getFeedId(), this.getFeedId());

        asyncDownload(true, null, "loading");

        // Both handlers do nothing while no view is bound.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, extras -> {
            if (hasCreatedView) {
                asyncDownload(true, null, "foregrounded");
            }
        });
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, extras -> {
            if (hasCreatedView) {
                reloadWebView();
            }
        });

        // The timezone is set to UTC so the literal 'Z' in the pattern is accurate. Both times
        // start at creation, so updateTime returns valid values before any fetch completes.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(new Date()));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // Runs last, after the view model, feed reference, receiver actions and date format are
        // set up.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBindView(LayoutInflater inflater, ViewGroup container) {
        super.onBindView(inflater, container);

        // Only a standalone timeline shows its own toolbar. Colours come from the feed theme when
        // there is one, otherwise from the app theme, and the logo is null when the theme has no
        // logo URL.
        if (isDynamic) {
            final FeedReference.FeedTheme feedTheme = feedReference != null ? feedReference.getTheme() : null;
            final int toolbarBackgroundColour = (feedTheme != null) ? feedTheme.getToolbarBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
            final int toolbarTintColour = (feedTheme != null) ? feedTheme.getToolbarTintColour() : App.getTheme().getTimeline_toolbar_tintColour();
            final String toolbarLogoImageUrl = (feedTheme != null && feedTheme.toolbarLogoImageUrl != null) ? feedTheme.toolbarLogoImageUrl.toExternalForm() : null;
            final String title = feedReference != null ? feedReference.title : "";

            binding.toolbarFrame.setVisibility(View.VISIBLE);
            MaterialToolbarExtKt.setTint(binding.toolbar, toolbarTintColour);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarBackgroundColour);
            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
            TimelineGroupFragment.setToolbarTitleLogo(getContext(), title, toolbarLogoImageUrl, BoltTheme.ToolbarTitleMode.image, binding.toolbar, binding.toolbarCustomView);
        }

        initAd();

        binding.swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());
        // A pull-to-refresh skips the stale fallback and passes DownloadMethod.User, so a
        // successful response also triggers a library prefetch.
        binding.swipeRefresh.setOnRefreshListener(() -> {
            binding.swipeRefresh.setRefreshing(true);
            AppUtils.vibrate();
            App.getAnalytics().trackTimelinePullToRefresh(getFeedReference(), getAnalyticsTabGroup(), getAnalyticsFilterGroup());
            asyncDownload(false, DownloadMethod.User, "pull-to-refresh");
        });

        // Set last, so broadcast handlers only act once the toolbar, ad and refresh listener are
        // in place.
        hasCreatedView = true;
    }

    @Override
    protected void onUnbindView() {
        // Destroying the ad and emptying its container lets initAd add a fresh ad view on the next
        // bind.
        if (binding != null) {
            binding.swipeRefresh.setOnRefreshListener(null);
            hasCreatedView = false;
            if (adView != null) {
                App.getAdProvider().destroyAdView(adView);
                binding.timelineAdvertContainer.removeAllViews();
                adView = null;
            }
        }
        super.onUnbindView();

    }

    @Override
    protected void onRetryButtonClicked() {
        // A retry allows a stale cached copy, like the initial load.
        asyncDownload(true, null, "retry");
        super.onRetryButtonClicked();
    }

    @Override
    protected void timelineDidScrollY(int scrollY, int oldScrollY) {
        String feedId = getFeedId();
        // Counts only until the feed is marked viewed. Upward and downward moves both add, so with
        // a major screen size of 2000 the feed is marked viewed after more than 1000 pixels of
        // total movement.
        if (!TextUtils.isEmpty(feedId) && !FeedReference.hasViewedFeed(feedId)) {
            totalScrolledY += Math.abs(scrollY - oldScrollY);
            if (totalScrolledY > App.getDevice().getScreenMajorSize() / 2) {
                FeedReference.setFeedViewed(feedId);
            }
        }
    }

    @Override
    protected void showTimeline() {
        // A page that is ready but waiting on an in-flight fetch stays hidden; handleResponse
        // calls this again when content arrives. The error is shown only when nothing is pending.
        if (isTimelineReady) {
            if (isContentReady) {
                super.showTimeline();
                if (binding != null) {
                    binding.swipeRefresh.setEnabled(true);
                }
            } else if (!isContentFetching) {
                App.getLog().d("Timeline %s failed - ready with no pending content", getFeedId());
                showError();
            }
        }
    }

    @Override
    protected String getSourceUrl() {
        final String url = super.getSourceUrl();
        // With a story anchor "s1", a source URL u becomes "u#s1"; with no anchor the URL is
        // unchanged.
        return !TextUtils.isEmpty(storyAnchorId) ? String.format("%s#%s", url, storyAnchorId) : url;
    }

    /**
     * Does nothing while the reference is unresolved or a fetch is in flight. With
     * allowStaleFallback, the fetch uses a Timeout of 2L and a policy that may fall back to stale
     * cache; otherwise there is no practical timeout and standard HTTP caching applies.
     */
    private void asyncDownload(boolean allowStaleFallback, final DownloadMethod downloadMethod, String reason) {
        App.getLog().d("Request timeline %s download: %s %s", getFeedId(), reason, isContentFetching ? "(ignore)" : "");
        if (feedReference != null && !isContentFetching) {

            final Timeout timeout = allowStaleFallback ? new Timeout(2L) : Timeout.distantFuture;
            final CachePolicy cachePolicy = allowStaleFallback ? CachePolicy.HTTP_STANDARD_STALE_FALLBACK : CachePolicy.HTTP_STANDARD;

            isContentFetching = true;
            // The callback is posted to the main looper because it changes fields and views.
            StoriesFeed.fetch(feedReference, cachePolicy, timeout, response -> new Handler(Looper.getMainLooper()).post(() -> {
                isContentFetching = false;

                handleResponse(response);
                // Prefetch runs only for fetches with a download method, that is pull-to-refresh,
                // and only on success.
                if (downloadMethod != null && response.isSuccessful()) {
                    App.getEditionLibrary().prefetch(feedReference.identifier, downloadMethod);
                }
            }));
        }
    }

    /**
     * A failed response keeps the previous stories, but the update times are still refreshed.
     */
    private void handleResponse(StoriesFeed.Response response) {
        final boolean isSuccessful   = response.isSuccessful();
        final boolean hasNewData     = response.hasChanged();
        final Date    responseTime   = new Date(response.getResponseTimestamp());

        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s (%s)", getFeedId(), isContentReady, hasNewData, dateFormat.format(responseTime));
        if (isSuccessful) {
            storyFeedResponse = response;
        }

        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(responseTime));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // Reads the refresh state before clearing it, so the update is labelled "PullToRefresh"
        // only when a pull started it.
        final boolean didRefresh = (binding != null && binding.swipeRefresh.isRefreshing());
        if (didRefresh) {
            binding.swipeRefresh.setRefreshing(false);
        }

        // The script tells the page to call updateTime again; it is skipped until the page has
        // loaded.
        if (binding != null && isPageReady) {
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("updateTime"), null);
        }
        updateTimeline(didRefresh ? "PullToRefresh" : null);
        // Only the first response decides between showing the timeline and the error screen. Later
        // responses just update the page.
        if (!isContentReady) {
            if (isSuccessful) {
                isContentReady = true;
                showTimeline();
            } else {
                App.getLog().d("Timeline %s content fetch failed", getFeedId());
                showError();
            }
        }
    }

    /**
     * The ad unit id comes from the feed's own field, otherwise from the term of its category with
     * the ad-unit scheme. No ad is made without an id, or when the user attribute disable_adverts
     * is the string "true".
     */
    private void initAd() {
        if (feedReference != null && App.getAdProvider() != null) {
            String dfpAdUnitId = feedReference.dfpAdUnitId;
            if (TextUtils.isEmpty(dfpAdUnitId)) {
                Category category = feedReference.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
                if (category != null) {
                    dfpAdUnitId = category.term;
                }
            }
            if (!TextUtils.isEmpty(dfpAdUnitId) && !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {

                final Map<String, Object> targeting = new HashMap<>();
                targeting.put("platform", "app");
                targeting.put("site", "mobile");
                targeting.put("position", "bottom_leaderboard");

                // Taxonomy entries are added after the fixed keys, so a taxonomy key named like
                // "site" overrides the fixed value.
                Map<String, ?> taxonomy = feedReference.taxonomy();
                for (String key : taxonomy.keySet()) {
                    targeting.put(key, taxonomy.get(key));
                }
                // The container is shown only when an ad loads and hidden when it fails; these
                // callbacks do nothing while no view is bound.
                adView = App.getAdProvider().adViewForId(getActivity(), dfpAdUnitId, feedReference.dfpAdContentUrls, targeting, new AdProvider.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (binding != null) {
                            binding.timelineAdvertContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailed() {
                        if (binding != null) {
                            binding.timelineAdvertContainer.setVisibility(View.GONE);
                        }
                    }
                });
                if (binding != null && adView != null) {
                    binding.timelineAdvertContainer.addView(adView);
                    binding.timelineAdvertContainer.setBackgroundColor(App.getTheme().timeline_ad_background_colour);
                }
            }
        }
    }

    @Override
    protected TimelineBridge getTimelineBridge() {
        return new FeedTimelineBridge();
    }

    /**
     * Exposed to the page's JavaScript. SCRIPT_UPDATE_TIME matches the name passed to
     * getUpdateScriptFor in handleResponse.
     */
    class FeedTimelineBridge extends TimelineFragment.TimelineBridge {
        protected static final String SCRIPT_UPDATE_TIME = "updateTime";

        @JavascriptInterface
        public String updateTime() { return updateTimeInfo.toString(); }
    }
}
