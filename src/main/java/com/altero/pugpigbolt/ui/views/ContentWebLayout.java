/*
 * Shows one page of web content and wires it into the surrounding content fragments.
 * onFinishInflate binds the web view, installs ContentWebViewClient and registers a keystore
 * receiver. setContentUrl then configures the web view, exposes a JavaScript bridge for
 * bridge-safe URLs, and loads the page at once unless it is resource intensive, in which case
 * onResume loads it and onPause blanks it. The first page start or finish runs showContent, whose
 * scroll and overscroll listeners show or hide the app bar through the delegate, gated in time by
 * eventTimestamp, and record the scroll depth that onDestroy reports. The delegate must be set
 * before setContentUrl, because that path and the listeners dereference it.
 */
package com.altero.pugpigbolt.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;
import com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;

/**
 * A ContentView for a single web page; the spread setters throw because only one URL and one story
 * are held.
 */
public class ContentWebLayout extends ConstraintLayout implements ContentView {

    private BoltWebView webView;
    private String url;
    private ContentViewDelegate delegate;
    /**
     * Set by the first scroll change and never cleared; until then onAppBarOffsetChanged leaves
     * the layout height alone.
     */
    private boolean hasScrolled = false;
    /**
     * Deepest viewport bottom seen so far: scroll y plus view height plus a 15 pixel margin.
     * Divided by lastContentHeight when the depth is reported.
     */
    private float maxScrollOffset= 0;
    private float lastContentHeight= 0;
    private boolean isResourceIntensive = false;
    private BoltConfig.Paywall.PaywallType paywallState = null;
    private AppBroadcastReceiver broadcastReceiver;
    /**
     * Wall-clock millisecond time before which scroll events may not move the app bar. It is
     * pushed idleDelay ahead after each show or hide.
     */
    private long eventTimestamp;
    private final long idleDelay = 500L;
    /**
     * Stays -1 until the page is overscrolled at the bottom; after that it holds the scrollY of
     * that bottom edge.
     */
    private int overScrollY = -1;
    /**
     * Read by the delayed gallery callback posted in showContent, which may run after onDestroy.
     */
    private boolean destroyed = false;
    /**
     * Makes showContent's setup run once, although both onPageStarted and onPageFinished call it.
     */
    private boolean hasShownContents;
    private Story story;

    public ContentWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a view with id webview; nearly every method uses this
        // field.
        webView = this.findViewById(R.id.webview);

        webView.setWebViewClient(new ContentWebViewClient());

        // Forwards the key of each keystore write to the page through the bridge. onDestroy
        // unregisters it.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(),
                AppBroadcastReceiver.Action.KeyStoreWritten, bundle -> {
                    PugpigBridgeService.postKeystoreUpdate(webView, bundle.getString("Key"));
                });

    }

    @Override
    public void setDelegate(ContentViewDelegate delegate) { this.delegate = delegate; }

    @Override
    public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType) {
        // An unchanged value is skipped so the page is not told to refetch it; the bridge's
        // paywallState() reads the new field after postUpdate.
        if (paywallState == paywallType) return;
        paywallState = paywallType;
        PugpigBridgeService.postUpdate(webView, "paywallState");
    }

    @Override
    public void setContentUrl(String url, boolean isResourceIntensive) {
        // The web view configuration that follows reads delegate.contentGroupFragment(), so a null
        // delegate fails here.
        this.url = url;
        this.isResourceIntensive = isResourceIntensive;

        // Configure the WebView for display
        WebViewHelper.configureWebView(delegate.contentGroupFragment().requireActivity(), webView, "Content", false, false);

        // Only bridge-safe URLs get the pugpigBridgeService object; any other page has no bridge
        // at all.
        if (WebViewHelper.isBridgeSafeUrl(url)) {
            // JavaScript calls these annotated methods on a background thread, so the methods that
            // touch views or navigation post their work to the main thread.
            webView.addJavascriptInterface(new PugpigBridgeService() {
                @JavascriptInterface
                public String paywallState() {
                    // Returns a JSON string; for example metered gives {"paywall":"metered"}, and
                    // null or any other type gives "none".
                    JSONObject paywall = new JSONObject();
                    if (ContentWebLayout.this.paywallState == BoltConfig.Paywall.PaywallType.metered) {
                        JSONUtils.put(paywall, "paywall", "metered");
                    } else if (ContentWebLayout.this.paywallState == BoltConfig.Paywall.PaywallType.standard) {
                        JSONUtils.put(paywall, "paywall", "standard");
                    } else {
                        JSONUtils.put(paywall, "paywall", "none");
                    }
                    return paywall.toString();
                }

                @JavascriptInterface
                public void clearForwardTouchesWithin() {
                    App.runOnMainThread(() -> {
                        // The null check covers a call that is queued but runs after the field is
                        // cleared.
                        if (webView != null) webView.clearStealTouchAreas();
                    });
                }

                @JavascriptInterface
                public void forwardTouchesWithin(String cssQuerySelectors) {
                    App.runOnMainThread(() -> {
                        // The JSON string of CSS selectors is passed to BoltWebView as is, and it
                        // records the areas whose touches are forwarded.
                        if (webView != null) webView.addStealTouchAreasFromJson(cssQuerySelectors);
                    });
                }

                @JavascriptInterface
                @Override
                public void openImageGallery(String source) {
                    Fragment fragment = delegate.contentGroupFragment();
                    // Returns quietly when the fragment or its activity is gone; the gallery opens
                    // on the UI thread with the current story.
                    if (fragment == null || fragment.getActivity() == null) return;
                    final Activity activity = delegate.contentGroupFragment().getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            ImageGalleryFragment.start(activity, source, story);
                        });
                    }
                }

                @Override
                @JavascriptInterface
                public void trackAnalyticsEvent(String jsonPayload) {
                    // The raw JSON string from the page is sent with this layout's story as
                    // context.
                    App.getAnalytics().trackSendJSONAnalyticsEvent(jsonPayload, story, null, null);
                }

                @JavascriptInterface
                @Override
                public void playAudio(String filepath) {
                    // An empty filepath or a missing delegate, fragment or activity makes the call
                    // do nothing.
                    if (delegate != null && !TextUtils.isEmpty(filepath) &&
                            delegate.contentFragment() != null &&
                            delegate.contentFragment().getActivity() != null) {
                        final FragmentActivity activity = delegate.contentFragment().getActivity();
                        if (activity != null) {
                            // A new Story built from the augmented JSON is passed rather than the
                            // field itself, and the filepath string is parsed as a JSON payload.
                            AudioUtil.handleAudioPayload(activity, story != null ? new Story(story.getAugmentedStoryJsonObject()) :
                                            null, JSONUtils.parse(filepath));
                        }
                    }
                }

                @Override
                public String rawBaseUrl() {
                    // Maps the layout's url through the URL writer to its source URL.
                    return App.getURLWriter().sourceURL(url);
                }

                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    // Navigation must happen on the main looper, so the call to the audio player
                    // destination is posted there.
                    new Handler(Looper.getMainLooper()).post(() ->
                            FragmentKt.findNavController(delegate.contentFragment()).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
                }
                @Override
                @JavascriptInterface
                public boolean providerAction(final String payload) {
                    // Calls the inherited two-argument providerAction with this layout's web view.
                    return providerAction(webView, payload);
                }

                @JavascriptInterface
                public void requestProviderView(String payload) {
                    // Without a delegate there is nowhere to send the request, so it is dropped.
                    if (delegate == null) return;

                    final JSONObject json = JSONUtils.parse(payload);
                    final String providerName = json.optString("providerName");
                    final String vgravity = json.optString("vgravity");
                    final String hgravity = json.optString("hgravity");
                    final JSONObject parameters = json.optJSONObject("parameters");

                    // optString returns an empty string for a missing key, so missing or unknown
                    // values keep NO_GRAVITY. For example, vgravity "bottom" with hgravity
                    // "leading" gives BOTTOM and START.
                    int verticalGravity = Gravity.NO_GRAVITY;

                    switch (vgravity) {
                        case "bottom": verticalGravity = Gravity.BOTTOM; break;
                        case "center": verticalGravity = Gravity.CENTER_VERTICAL; break;
                        case "top": verticalGravity = Gravity.TOP; break;
                    }

                    int horizontalGravity = Gravity.NO_GRAVITY;

                    switch (hgravity) {
                        case "leading": horizontalGravity = Gravity.START; break;
                        case "center": horizontalGravity = Gravity.CENTER_HORIZONTAL; break;
                        case "trailing": horizontalGravity = Gravity.END; break;
                    }

                    // parameters is null when the payload has no "parameters" object.
                    delegate.requestProviderView(providerName, horizontalGravity, verticalGravity, parameters);
                }
            }, "pugpigBridgeService");
        }

        // A resource-intensive page waits for onResume to load.
        if (!isResourceIntensive) {
            // Load the URL immediately
            loadUrl();
        }
    }

    @Override
    public void setSpreadContentUrls(String urlLeft, String urlRight) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void setStory(Story story) { this.story =story; }

    @Override
    public void setSpreadStories(Story storyLeft, Story storyRight) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void onAppBarOffsetChanged(int offset) {
        // This only applies once the user has scrolled. For an app bar 168 pixels high, offset
        // -168 (collapsed) sets the height to 0 and offset 0 (expanded) restores MATCH_PARENT; any
        // offset in between changes nothing.
        if (hasScrolled) {
            int appBarHeight = this.getAppbarHeight();
            if (appBarHeight > 0) {
                if (offset == -appBarHeight) {
                    // Collapsed
                    this.getLayoutParams().height = 0;
                } else if (offset == 0) {
                    // Expanded
                    this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {

        // This runs only for pages shown at least once that are now hidden. Resource-intensive
        // pages are blanked in onPause instead.
        if (!isResourceIntensive && hasShownContents && !isVisible) {
            // Reset any playing video on other pages
            webView.onPause();
            webView.onResume();
        }
    }

    @Override
    public void onAuthChanged() {
        if (webView != null) {
            // Both update scripts run so the page rereads the general and the issue-level
            // authorisation status.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        }
    }

    @Override
    public void onResume() {
        // onPause blanked the page, so it is loaded again on every resume.
        if (isResourceIntensive) {
            loadUrl();
        }
    }

    @Override
    public void onPause() {
        if (isResourceIntensive) {
            // Show the loading mask until the content is loaded again
            if (delegate != null) {
                // contentFragment() is assumed non-null whenever a delegate is set.
                LoadingMaskHelper loadingMaskHelper = delegate.contentFragment().getLoadingMaskHelper();
                if (loadingMaskHelper != null) {
                    loadingMaskHelper.show();
                }
            }
            // Stop loading the content (this triggers pausing of JS audio and video, stops the networking and animations)
            webView.loadUrl("about:blank");
        } else {
            // Call onPause/onResume on the web view to stop video playback
            webView.onPause();
            // A pause followed at once by a resume stops playing media but leaves the web view
            // active.
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Reported first, while the values gathered by the scroll listener are still intact.
        trackScrollDepthEvent();

        if (broadcastReceiver  != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }

        if (webView != null) {
            // The listener is cleared and the view detached from its parent before destroy().
            webView.setOnOverScrolledListener(null);
            final ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }

        // Tells the delayed gallery callback not to touch the destroyed web view.
        destroyed = true;
    }

    private String scrollPositionUserDefaultsKey() {
        // With no url there is no key, so restore and persist do nothing.
        if (url == null) return null;

        // The key is the prefix plus the full URL, so each URL keeps its own position.
        return ScrollPosition.getUserDefaultsKeyPrefix() + url;
    }

    @Override
    public void restoreScrollState() {
        String userDefaultsKey = scrollPositionUserDefaultsKey();

        if (userDefaultsKey != null) {
            // A missing entry parses from "{}". Expired entries are ignored, and only the Y offset
            // is restored.
            String scrollJson = UserDefaults.settings.getString(userDefaultsKey, "{}");
            ScrollPosition s = new ScrollPosition(scrollJson);

            if (!s.getHasExpired()) {
                webView.setScrollY(s.getY());
            }
        }
    }

    @Override
    public void persistScrollState() {
        String userDefaultsKey = scrollPositionUserDefaultsKey();

        if (userDefaultsKey == null) return;
        // The entry expires 30 × 24 × 60 × 60 = 2,592,000 seconds, or 30 days, from now.
        ScrollPosition currentScrollPosition = new ScrollPosition(webView.getScrollX(), webView.getScrollY(), Instant.now().plusSeconds(30 * 24 * 60 * 60));
        SharedPreferences.Editor edited = UserDefaults.settings.edit();
        edited.putString(userDefaultsKey, currentScrollPosition.getJsonString());
        // apply() writes the preferences asynchronously.
        edited.apply();
    }

    private void showContent() {
        if (!hasShownContents) {
            hasShownContents = true;
            // Enable image viewing once the page has had time to settle
            postDelayed(() -> {
                if (!destroyed) {
                    ImageGalleryFragment.enableImageViewingForWebView(webView);
                }
            }, 1000L);
            webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {
                // These flags make each arrival at the top or bottom act once. Repeated clamped
                // events while resting at an edge are ignored until the edge is left.
                private boolean previouslyOverScrolledTop = false;
                private boolean previouslyOverScrolledBottom = false;

                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    if (delegate != null) {
                        // Top overscroll means Y was clamped with scrollY 0.
                        boolean overScrolledTop = clampedY && scrollY == 0;
                        // If we are at the top and not transitioning, show the appbar
                        if (!overScrolledTop || !previouslyOverScrolledTop) {
                            previouslyOverScrolledTop = overScrolledTop;

                            if (overScrolledTop) {
                                delegate.showAppbar(true);
                                // Blocks scroll-driven app bar moves for idleDelay (500 ms) so the
                                // bar just shown is not hidden again at once.
                                eventTimestamp = System.currentTimeMillis() + idleDelay;

                            } else {
                                // Any clamped Y with positive scrollY counts as the bottom edge.
                                boolean overScrolledBottom = clampedY && scrollY > 0;
                                // If just reached the bottom not in transition, handle hiding the appbar
                                if (!overScrolledBottom || !previouslyOverScrolledBottom) {
                                    previouslyOverScrolledBottom = overScrolledBottom;

                                    if (overScrolledBottom) {
                                        // The scroll listener later compares against this and only
                                        // moves the bar once the user is an app bar height back
                                        // from the bottom.
                                        overScrollY = scrollY;
                                        // Only hide the appbar if we are scrolling over a whole appbar height
                                        if (overScrollY > getAppbarHeight()) {
                                            eventTimestamp = System.currentTimeMillis() + idleDelay;
                                            delegate.showAppbar(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            webView.setOnScrollChangeListener((v, x, y, oldx, oldy) -> {
                if (!hasScrolled) {
                    hasScrolled = true;
                }
                // If the user scrolls, update the location and hide or show the app bar as appropriate
                if (delegate != null) {
                    long time = System.currentTimeMillis();
                    float screenUnits = App.getDevice().density();
                    Point scrollPoint = new Point(x, y);
                    // Width and content height are multiplied by density; for example 400 by 3000
                    // at density 2.625 gives 1050 by 7875.
                    Size contentSize = new Size((int)(webView.getWidth() * screenUnits),(int)(webView.getContentHeight() * screenUnits));
                    // Depth is tracked on every scroll event, whatever the time gate says.
                    updateLastScrollPercentageBucket(scrollPoint, contentSize);
                    FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                    if (activity != null) {
                        App.getAnalytics().didScroll(activity, scrollPoint, contentSize);
                    }
                    // Scroll events before eventTimestamp update analytics but never move the app
                    // bar.
                    if (time >= eventTimestamp) {
                        int appBarHeight = getAppbarHeight();
                        // Only move the appbar if we are looking at more than an appbar height of content
                        if (y > appBarHeight && (overScrollY  == -1 || overScrollY - y >= appBarHeight)) {
                            long timeDiff = time - eventTimestamp;
                            eventTimestamp = time;
                            if (timeDiff == 0) {
                                timeDiff = 1;
                            }
                            // Speed is converted pixels per millisecond; for example a delta
                            // converting to -60 over 20 ms gives -3, which shows the bar. Values
                            // from -1 to 3 change nothing.
                            double scrollSpeed = (float)Display.dpToPixels(y-oldy) / timeDiff;

                            if (scrollSpeed < -1) {
                                // If the user scrolls up fast enough, scroll up (show the app bar)
                                delegate.showAppbar(true);
                                eventTimestamp = time + idleDelay;

                            } else if (scrollSpeed > 3) {
                                // If the user scrolls down fast enough, scroll down (hide the app bar)
                                delegate.showAppbar(false);
                                eventTimestamp = time + idleDelay;
                            }
                        }
                    }
                }
            });
            // Tells the delegate the content is ready; this happens only once, and the delegate is
            // not null-checked here.
            delegate.onContentReady();
        }
    }

    private void updateLastScrollPercentageBucket(Point scrollPosition, Size contentSize) {
        // Tracks the bottom edge of the viewport plus the 15 pixel margin, keeping the largest
        // value seen. The content height is the latest density-scaled value.
        maxScrollOffset = Math.max(maxScrollOffset, scrollPosition.y + webView.getHeight() + 15);
        lastContentHeight = contentSize.getHeight();
    }

    private void trackScrollDepthEvent() {
        final List<BoltConfig.ScrollDepthBucket> buckets = App.getConfig().scrollDepthBuckets;

        if (!buckets.isEmpty()) {
            // For example, maxScrollOffset 3900 over lastContentHeight 7800 gives 50.
            final float percentageScroll = (maxScrollOffset/lastContentHeight) * 100;
            BoltConfig.ScrollDepthBucket lastBucket = null;

            // Keeps the bucket with the largest percentage strictly below the scroll percentage,
            // in any list order. Buckets at 0 or below never match; for example 25, 75 and 50 at
            // 60% select 50.
            for (final BoltConfig.ScrollDepthBucket bucket : buckets) {
                // Have we scrolled past this bucket but it is further along than our
                // currently found bucket (this handles unordered buckets)?
                if ((percentageScroll > bucket.percentage) &&
                        bucket.percentage > (lastBucket != null ? lastBucket.percentage : 0.0)) {
                    // Then we have found a new matching bucket.
                    lastBucket = bucket;
                }
            }
            if (lastBucket != null) {
                // At most one depth event is sent, for the deepest bucket passed.
                App.getAnalytics().trackScrollDepth(lastBucket.label, story);
            }
        }
    }

    // Find the AppBarLayout's height to use to adjust the scrolled position
    private int getAppbarHeight() {
        AppBarLayout appBarLayout = null;
        int height = 0;
        // Returns 0 when there is no group fragment or app bar, but the delegate itself must be
        // non-null.
        ContentGroupFragment contentGroupFragment = delegate.contentGroupFragment();
        if (contentGroupFragment != null) {
            appBarLayout = contentGroupFragment.getAppbarLayout();
            if (appBarLayout != null) height = appBarLayout.getHeight();
        }
        return height;
    }

    private void loadUrl() {

        if (url != null) {
            // Load the URL specified
            String initialUrl = WebViewHelper.injectConfigQueryParamsForUrl(url);
            String boltUrl = App.getConfig().applyRedirects(initialUrl);
            webView.loadBoltUrl(boltUrl);
        }
    }

    private class ContentWebViewClient extends WebViewHelperClient {
        /**
         * The main-frame URL that last failed, kept so shouldOverrideUrlLoading does not route it
         * again and loop.
         */
        private String currentlyFailingUrl;
        /**
         * The latest redirect target, so an error for it is treated as a main-frame failure.
         */
        private String currentlyRedirectTargetUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Showing the content at page start lets listeners attach before the load finishes;
            // showContent ignores later calls.
            showContent();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Add the fonts scaling
            WebViewHelper.injectFontSize(view, url);
            showContent();
        }

        /**
         * Font scaling is also injected as soon as the page first becomes visible, not only when
         * it finishes.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Add the fonts scaling
            WebViewHelper.injectFontSize(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // We only want to respond if this is the main frame URL so check this with isForMainFrame()
            if (!request.isForMainFrame()) return false;

            // Returning false lets the web view load the request itself.
            boolean result = false;

            if (request.isRedirect()) {
                currentlyRedirectTargetUrl = request.getUrl().toString();

                // If we're redirecting to an internal non-content URL, we should attempt to
                // intercept the URL and relaunch it through our own deep-link handler. Note the deep link
                // handler may decide to ignore the URL.
                if (delegate != null && App.isInternalNonContent(Uri.parse(currentlyRedirectTargetUrl))) {
                    FragmentActivity activity = delegate.contentGroupFragment().getActivity();

                    if (activity != null) {
                        // The launch result decides whether the web view's own load is cancelled.
                        result = WebViewHelperClient.launchUrl(activity, view, currentlyRedirectTargetUrl, new App.DeepLinkSource("ArticleView", story));
                    }
                }
            } else {
                // A normal navigation clears any earlier redirect target, so old redirect errors
                // are no longer matched.
                currentlyRedirectTargetUrl = null;
                String url = request.getUrl().toString();

                // The failing URL is not rerouted, which breaks error loops. The group fragment
                // first tries to show the URL in the content stack.
                if (delegate != null && !url.equals(currentlyFailingUrl)) {
                    // Try and navigate the WebView or another Fragment within the content
                    // stack to the specified HTML URL
                    boolean navigated = delegate.contentGroupFragment().navigateToUrl(url);
                    if (navigated) {
                        result = true;
                    } else {
                        // Check if we should be handling this as a deep link
                        FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                        if (activity != null) {
                            result = WebViewHelperClient.launchUrl(activity, view, url, new App.DeepLinkSource("ArticleView", story));
                        }
                    }
                }
            }
            // Cleared after any main-frame decision, so only the request right after a failure is
            // skipped.
            currentlyFailingUrl = null;
            return result;
        }


        @Override
        public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onWebViewReceivedError(view, errorCode, description, failingUrl);
            App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);

            // Note that this may not be a fatal error. In order to prevent looping, we simply
            // record if the main frame load failed and compare against this
            String currentUrl = view.getUrl();
            // Errors whose URL is neither the current page nor the redirect target, such as
            // subresources, are logged and ignored.
            if ((currentUrl == null || !currentUrl.equals(failingUrl))
                && (currentlyRedirectTargetUrl == null || !currentlyRedirectTargetUrl.equals(failingUrl))) {
                return;
            }
            currentlyFailingUrl = failingUrl;

            // If the page URL host matches a configured alias, launch it in a custom tab instead.

            String validUrl = ContentWebLayout.this.url;
            // Falls back from the layout's url, to the web view's original URL, to its current
            // URL.
            if (validUrl == null) {
                validUrl = view.getOriginalUrl();
            }
            if (validUrl == null) {
                validUrl = currentUrl;
            }

            // Integer division selects codes of 400 and up (404 / 100 = 4); negative error
            // constants give 0 or less and are skipped.
            if (errorCode / 100 >= 4) {
                Uri uri = Uri.parse(validUrl);
                String host = uri.getHost();

                // When the host is an alias domain, the current destination is popped and the URL
                // opens in a custom tab.
                if (App.getConfig().aliasDomains.contains(host)) {

                    Context context = delegate.contentGroupFragment().getContext();

                    if (context != null) {
                        NavController controller = FragmentKt.findNavController(delegate.contentGroupFragment());

                        controller.popBackStack();
                        UriUtils.launchCustomTabActivityUri(context, uri);
                    }
                }
            }
        }
    }
}
