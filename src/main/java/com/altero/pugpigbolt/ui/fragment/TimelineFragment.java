/*
 * Hosts a web-based story timeline in a WebView and connects it to the rest of the app. In
 * onCreate it registers broadcast handlers that push read, saved, text-size and keystore changes
 * into the page. onCreateView binds the layout once, configures the WebView, installs the
 * TimelineBridge JavaScript interface and loads the timeline HTML. The page pulls its
 * configuration and stories through the bridge and then calls timelineIsReady, which hides the
 * loading mask. If that call has not arrived ten seconds after the first page finish, a watchdog
 * shows an error instead. Subclasses supply the feed, URL rewriting, stories and analytics names,
 * and isPageReady and isTimelineReady are shared by the WebView client, the bridge and the
 * broadcast handlers.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentTimelineBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TimelineFragment extends Fragment {
    /**
     * Milliseconds the watchdog armed in onPageFinished waits before checking isTimelineReady.
     */
    private final static int timelineGuardTimeout = 10000; // 10 secs. After this time, if the timeline is still not ready, an error is shown.

    protected FragmentTimelineBinding binding;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper = null;
    private AppBroadcastReceiver broadcastReceiver;

    /**
     * Runs on the main looper, the same thread as runOnUiThread in timelineIsReady, so the
     * watchdog reads the flag that callback sets; onUnbindView clears every pending callback.
     */
    protected Handler watchDogHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onPageFinished after a reload so the watchdog is armed at most once per
     * load; reloadWebView resets it.
     */
    protected boolean isPageReady = false;
    /**
     * Set only by the page's timelineIsReady callback and cleared by reloadWebView; gates font
     * injection, the watchdog and load-error handling.
     */
    protected boolean isTimelineReady = false;
    /**
     * Filled in onCreate before AppBroadcastReceiver.register is handed the map.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();

    /**
     * Feed id whose paywall banner is currently installed, so the same feed's banner is not added
     * again for every story.
     */
    private String paywallBannerId;
    final String PAYWALL_BANNER_TAG = "com.altero.pugpigbolt.ui.fragment.TimelineFragment.PAYWALL_BANNER_TAG";
    /**
     * Set when a banner is installed and run by the auth-changed listener from onBindView; it
     * removes itself once the user is authorised for the banner's feed.
     */
    Runnable onAuthChangePaywallBanner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each handler checks binding or goes through a method that does, because the receiver
        // lives from onCreate to onDestroy and can fire while no view is bound.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, (extras) -> updateTimelineReadStories());
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, (extras) -> updateTimelineSavedStories());
        // Only a ready timeline needs a runtime push; earlier loads get the size from
        // onPageCommitVisible and onPageFinished.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.TextSizeChanged, (extras) -> {
            if (isTimelineReady && binding != null) {
                WebViewHelper.injectFontSize(binding.webview, binding.webview.getUrl());
            }
        });
        // Forwards the written key, read from the "Key" extra, to the page.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.KeyStoreWritten, (extras) -> {
            if (binding != null) {
                PugpigBridgeService.postKeystoreUpdate(binding.webview, extras.getString("Key"));
            }
        });
        // Registered on the application context and unregistered only in onDestroy, so broadcasts
        // reach the fragment whether or not its view is shown.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept until onDestroy, so a recreated view reuses the same WebView and
        // already-loaded page instead of loading the timeline again.
        if (binding == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timeline, container, false);
            onBindView(inflater, container);
        }

        return binding.getRoot();
    }

    /**
     * Builds the error view, the loading mask, the WebView setup and the auth subscription; the
     * subscription is keyed by hashCode, the same key onUnbindView uses to remove it.
     */
    protected void onBindView(LayoutInflater inflater, ViewGroup container) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timeline, container, false);
        // Pull-to-refresh stays disabled; initTimeline still attaches the layout to the WebView.
        binding.swipeRefresh.setEnabled(false);

        errorViewHelper = new LoadingErrorViewHelper(binding.timelineError,
                StringUtils.getLocalisableString(R.string.timeline_loading_error_title),
                StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setOnClickListener(view -> onRetryButtonClicked());

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getTimeline_backgroundColour());
        // The mask stays up until showTimeline or showError hides it.
        loadingMaskHelper.show();

        initTimeline();

        // On any auth change the page re-reads both authorisation statuses, then the banner hook,
        // if set, decides whether to hide the paywall banner.
        App.getAuth().addOnAuthChanged(hashCode(), status -> {
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
            if (onAuthChangePaywallBanner != null) {
                onAuthChangePaywallBanner.run();
            }
        });
    }

    /**
     * The WebView is detached from its parent before destroy, and pending watchdog callbacks are
     * cancelled so none runs after the binding is cleared.
     */
    protected void onUnbindView() {
        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }
        if (binding != null) {
            ViewParent parent = binding.webview.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup)parent).removeView(binding.webview);
            binding.webview.destroy();
        }
        watchDogHandler.removeCallbacksAndMessages(null);

        App.getAuth().removeOnAuthChanged(hashCode());
        errorViewHelper = null;
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isTimelineReady && binding != null) {
            binding.webview.onPause();
            binding.webview.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // (-50, -50) lies outside the view's bounds; simulateTapEvents dispatches nothing unless
        // the view is attached to a window.
        if (binding != null) {
            // Dispatch fake tap events to the webview offscreen
            simulateTapEvents(binding.webview, -50, -50);
        }

        // Reports the screen to analytics on every resume, using the subclass's names and feed.
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(),
                                     getFeedReference(), getFeedId(), null, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
    }

    @Override
    public void onDestroy() {
        // View teardown happens here rather than in onDestroyView, matching the binding that is
        // kept across view recreation.
        onUnbindView();
        if (broadcastReceiver != null)
        {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    protected abstract String getAnalyticsScreenName();
    protected abstract String getAnalyticsTabGroup();
    protected abstract String getAnalyticsFilterGroup();

    abstract FeedReference getFeedReference();
    abstract String getFeedId();
    abstract String getTitle();
    protected abstract String getType();
    protected abstract URLRewriter getUrlRewriter();
    protected abstract JSONArray getStories();
    protected abstract Map<String, JSONObject> getTimelineInfo();
    protected abstract boolean getRetainCarouselState();

    protected void timelineDidScrollY(int scrollY, int oldScrollY) {}

    /**
     * For feed id "abc" this returns the rewriter's sourceURL("/t/abc"); an empty or null id gives
     * "", which timelineInfo passes on as sourceURL.
     */
    protected String getSourceUrl() {
        String feedId = getFeedId();

        return TextUtils.isEmpty(feedId) ? "" :
               getUrlRewriter().sourceURL(String.format("/t/%s", feedId));
    }

    // For use by tracking events
    private String getScreenName() { return "/" + getType(); }

    public void scrollToTop() {
        if (binding != null)
        {
            binding.webview.scrollTo(0, 0);
        }
    }

    /**
     * -1 means there is no bound view.
     */
    public int getScrollYPosition() {
        return (binding != null ? binding.webview.getScrollY() : -1);
    }

    /**
     * Clearing both flags lets the next onPageFinished arm a new watchdog; the page URL is the
     * timeline HTML passed through the rewriter's noxyURL. Does nothing without a binding.
     */
    protected void reloadWebView() {
        if (binding != null) {
            isPageReady = false;
            isTimelineReady = false;

            if (errorViewHelper != null) {
                errorViewHelper.hide();
            }
            if (loadingMaskHelper != null) {
                loadingMaskHelper.show();
            }

            URLRewriter urlRewriter = getUrlRewriter();
            binding.webview.loadBoltUrl(urlRewriter.noxyURL(App.getBoltTimelineHtmlUrl()));
        }
    }

    /**
     * The bridge and WebView client are installed before reloadWebView, so the first page load
     * already sees the "pugpigBridgeService" object and triggers the client callbacks.
     */
    private void initTimeline() {
        if (binding == null) {
            return;
        }

        WebViewHelper.configureWebView(getActivity(), binding.webview, getTitle(), false, false);

        TimelineBridge timelineBridge = getTimelineBridge();
        binding.webview.addJavascriptInterface(timelineBridge, "pugpigBridgeService");
        binding.webview.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            timelineDidScrollY(scrollY, oldScrollY);
        });
        binding.webview.setAttachedSwipeRefreshLayout(binding.swipeRefresh);

        binding.webview.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebViewHelper.injectFontSize(view, url);

                // Later finishes in the same load are ignored, including the about:blank that
                // showError loads, so the watchdog is never re-armed by the error path.
                if (!isPageReady) {
                    isPageReady = true;
                    if (!isTimelineReady) {
                        // Timeline should call 'timelineIsReady' callback, but sometimes that can fail
                        // or fall over with an unhanded exception. Set a watchdog to make sure we don't wait forever (for a spinner to spin, say).
                        watchDogHandler.postDelayed(() -> {
                            // Checked again at timeout because timelineIsReady may have arrived in
                            // the meantime.
                            if (!isTimelineReady) {
                                App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", getFeedId());
                                showError();
                            }
                        }, timelineGuardTimeout);
                    }
                }
            }

            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                // Font size is injected both when content first becomes visible and again when the
                // page finishes.
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Link taps go through the shared handler, tagged with a deep-link source for this
                // timeline's type and analytics groups.
                String analyticsTabGroup = getAnalyticsTabGroup();
                String analyticsFilterGroup = getAnalyticsFilterGroup();
                return WebViewHelperClient.standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource(getType(), null, analyticsTabGroup, analyticsFilterGroup));
            }

            @Override
            public void onWebViewReceivedError(WebView view, int errorCode, String msg, String failedUrl) {
                super.onWebViewReceivedError(view, errorCode, msg, failedUrl);

                App.getLog().i("Timeline load error %d %s / %s", errorCode, msg, failedUrl);

                // If it is a problem for the timeline
                String currentUrl = view.getUrl();
                // Only a failure of the page's own URL before the timeline is ready counts;
                // subresource failures and errors after readiness leave the timeline shown.
                if (!isTimelineReady && currentUrl != null && currentUrl.equals(failedUrl))
                {
                    showError();
                }
            }
        });

        reloadWebView();
    }

    /**
     * Stops any load in progress before starting a fresh one.
     */
    protected void onRetryButtonClicked() {
        if (binding != null) {
            binding.webview.stopLoading();
            reloadWebView();
        }
    }

    /**
     * A null action requests a plain stories update; for "refresh" the options argument becomes {
     * 'updateAction': "refresh" }, with the action quoted by JSONObject.quote.
     */
    protected void updateTimeline(String updateAction) {
        if (binding != null) {
            String jsFragment;

            if (updateAction == null)
            {
                jsFragment = PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES);
            }
            else
            {
                jsFragment = PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES,
                        "{ 'updateAction': " + JSONObject.quote(updateAction) + " }");
            }

            binding.webview.evaluateJavascript(jsFragment, null);
        }
    }

    private void updateTimelineReadStories() {
        if (binding != null) {
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("readStories"), null);
        }
    }

    private void updateTimelineSavedStories() {
        if (binding != null) {
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("savedStories"), null);
        }
    }

    /**
     * Only hides the mask; the WebView underneath is already showing the timeline.
     */
    protected void showTimeline() {
        if (loadingMaskHelper != null) {
            loadingMaskHelper.hide();
        }
    }

    /**
     * The visibility check stops a second display when both the watchdog and a load error fire.
     * The message depends on connectivity, and the page is then blanked so a half-loaded timeline
     * stops running.
     */
    protected void showError() {
        if (binding != null && errorViewHelper != null && !errorViewHelper.isVisible()) {
            if (loadingMaskHelper != null)
            {
                loadingMaskHelper.hide();
            }

            errorViewHelper.displayError(StringUtils.getLocalisableString(App.getDevice().isConnected() ? R.string.timeline_loading_error_readytimeout : R.string.not_online_message), true);

            binding.webview.stopLoading();
            binding.webview.loadUrl("about:blank");
        }
    }

    /**
     * Rewrites theme CSS URLs with the same noxyURL used for the timeline page.
     */
    private String localizeURLForTimeline(URL url) { return getUrlRewriter().noxyURL(url.toExternalForm()); }

    /**
     * Overridable factory so subclasses can supply an extended bridge.
     */
    protected TimelineBridge getTimelineBridge() {
        return new TimelineBridge();
    }

    protected class TimelineBridge extends PugpigBridgeService {
        protected static final String SCRIPT_STORIES = "stories";

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String dataJson) {
            // Events carrying a "story" key are sent as timeline events with this screen name; all
            // others are sent as generic JSON events.
            if (!TextUtils.isEmpty(dataJson)) {
                JSONObject eventJson = JSONUtils.parse(dataJson);

                if (eventJson.has("story")) {
                    App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), dataJson, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                }
                else
                {
                    App.getAnalytics().trackSendJSONAnalyticsEvent(dataJson, null, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                }
            }
        }

        @Override
        @JavascriptInterface
        public void playAudio(String itemJson) {
            FragmentActivity context = getActivity();
            // Ignored when the fragment has no activity.
            if (context != null) AudioUtil.handleAudioPayload(context, JSONUtils.parse(itemJson));
        }

        @Override
        @JavascriptInterface
        public void openAudioPlayer() {
            Activity context = getActivity();
            // Navigation happens only when hosted by TabContainerActivity, and it runs on that
            // activity's UI thread.
            if (context instanceof TabContainerActivity) {
                context.runOnUiThread(() -> ((TabContainerActivity)context).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
            }
        }

        @Override
        @JavascriptInterface
        public boolean providerAction(String json) { return binding != null && providerAction(binding.webview, json); }

        @JavascriptInterface
        public void viewArticle(String json) {
            if (json != null) {
                Story story = new Story(json);
                Activity activity = getActivity();
                if (activity != null) {
                    // A locked story with no URL opens the paywall dialog; any other story opens
                    // the content group with the raw JSON and this timeline's context.
                    if (App.getPaywallManager().isLocked(story) && TextUtils.isEmpty(story.getUrl())) {
                        activity.runOnUiThread(() -> PaywallDialogFragment.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup()));
                    } else {
                        activity.runOnUiThread(() -> ContentGroupFragment.start(activity, getScreenName(), getFeedId(), getFeedReference(), json, getRetainCarouselState()));
                    }
                }
            }
        }
        /**
         * Registers page-supplied regions for the WebView's touch-stealing logic; the work is
         * posted to the main thread and skipped if the view is gone.
         */
        @JavascriptInterface
        public void forwardTouchesWithin(String json) {
            App.runOnMainThread(() -> {
                if (binding != null) {
                    binding.webview.addStealTouchAreasFromJson(json);
                }
            });
        }
        @JavascriptInterface
        public void clearForwardTouchesWithin() {
            App.runOnMainThread(() -> {
                if (binding != null) {
                    binding.webview.clearStealTouchAreas();
                }
            });
        }

        /**
         * Returns the page configuration. Every configured CSS URL, rewritten, goes into the
         * themeURL array (two URLs give ["u1","u2"]), followed by sourceURL, timelineType and
         * debugLogs.
         */
        @JavascriptInterface
        public String timelineInfo() {

            // themeURL
            StringBuilder themeJson = new StringBuilder("[");
            boolean first = true;

            for (URL url : App.getConfig().timelineCSSURLs)
            {
                if (!first) themeJson.append(',');
                themeJson.append('"').append(localizeURLForTimeline(url)).append('"');
                first = false;
            }
            themeJson.append(']');

            JSONObject jsonObj = JSONUtils.parse("{\"themeURL\": " + themeJson +
                                                 ", \"sourceURL\": \"" + getSourceUrl() + "\"" +
                                                 ",\"timelineType\": \"" + getType() + "\"" +
                                                 ",\"debugLogs\": " + (AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG) ? "true" : "false") +
                                                 "}");

            // Subclass entries are added after the base keys.
            for (Map.Entry<String, JSONObject> entry : getTimelineInfo().entrySet()) {
                JSONUtils.put(jsonObj, entry.getKey(), entry.getValue());
            }

            return jsonObj.toString();
        }

        @JavascriptInterface
        public String stories() {
            // Wraps the subclass's array as {"stories": [...]}.
            return "{\"stories\": " + getStories() + "}";
        }

        @JavascriptInterface
        public void timelineIsReady(String timelineJson) {
            // A null payload or a detached fragment is ignored; otherwise the flag is set on the
            // UI thread, the thread where the watchdog reads it.
            if (timelineJson != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    JSONObject json = JSONUtils.parse(timelineJson);
                    App.getLog().d("Timeline %s successfully loaded content (v %s)", getFeedId(), json.optString("version"));
                    isTimelineReady = true;
                    showTimeline();
                });
            }
        }

        /**
         * Returns "true" when the story may be shown inline, and "false" for a null payload, an
         * empty id or a locked story. Each story with an id is passed to the paywall manager's
         * read before the lock check. A locked story also opens the paywall dialog on the main
         * thread.
         */
        @JavascriptInterface
        public String shouldViewWidget(String storyJson) {
            if (storyJson != null) {
                Story story = new Story(storyJson);

                if (!TextUtils.isEmpty(story.getId())) {
                    PaywallManager paywallManager = App.getPaywallManager();
                    paywallManager.read(story);
                    boolean locked = paywallManager.isLocked(story);

                    if (locked) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                PaywallDialogFragment.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                            }
                        });
                    }
                    else {
                        // Stories unlocked through the paywall install that feed's banner once, as
                        // a child fragment under PAYWALL_BANNER_TAG.
                        if (paywallManager.isPaywallUnlocked(story)) {
                            String feedId = story.getFeedId();
                            // Checked on the bridge thread to avoid posting, then again on the
                            // main thread, where paywallBannerId is written and several posts may
                            // already be queued.
                            if (!feedId.equals(paywallBannerId)) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (!feedId.equals(paywallBannerId) && binding != null) {
                                        Fragment bannerFragment = App.getPaywallManager().getBannerFragment(story);
                                        if (bannerFragment != null) {
                                            paywallBannerId = feedId;
                                            binding.paywallBannerContainer.setVisibility(View.VISIBLE);
                                            getChildFragmentManager().beginTransaction()
                                                                     .replace(R.id.paywall_banner_container, bannerFragment, PAYWALL_BANNER_TAG)
                                                                     .commit();
                                            // Once the user is authorised for the banner's feed,
                                            // the banner container is hidden and the id cleared,
                                            // so a later story can install a banner again.
                                            onAuthChangePaywallBanner = () -> {
                                                if (App.getAuth().isAuthorisedForFeed(paywallBannerId)) {
                                                    binding.paywallBannerContainer.setVisibility(View.GONE);
                                                    onAuthChangePaywallBanner = null;
                                                    paywallBannerId = null;
                                                }
                                            };
                                        }
                                    }
                                });
                            }
                        }
                        // Reached for every unlocked story, whether or not a banner was installed.
                        return "true";
                    }
                }
            }

            return "false";
        }

        /**
         * Reports the timeline HTML URL as the bridge's base URL.
         */
        @Override
        public String rawBaseUrl() { return App.getBoltTimelineHtmlUrl(); }
    }

    /**
     * Synthesises a down then up touch at (x, y), recycling each event after dispatch; does
     * nothing if the view is not attached.
     */
    private static void simulateTapEvents(final View view, float x, float y) {
        if (view.isAttachedToWindow() ) {
            long downTime = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();

            event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
