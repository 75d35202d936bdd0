/*
 * Hosts a web-based storefront page in a BoltWebView and feeds it catalog data through a
 * JavaScript bridge. create packs the group, display title, filter and params into navigation
 * arguments. onCreate unpacks them into fields and subscribes to edition-update, keystore and
 * auth-change notifications, each of which pushes an update script into the page. onCreateView
 * builds the web view once and returns the same view on later calls, and onDestroy undoes the
 * subscriptions and destroys the view. The loaded page calls back into StorefrontBridge for its
 * configuration, for filtered timelines, and for analytics and provider actions.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorefrontFragment extends Fragment {

    /**
     * Kept across view recreation so that onCreateView can return the already-loaded layout and
     * web view instead of reloading the page.
     */
    private ViewGroup viewGroup = null;
    private BoltWebView webView = null;
    private AppBroadcastReceiver localBroadcastReceiver;

    private String tabName;
    private String filterName;
    private JSONObject params;
    /**
     * Filter criteria rebuilt in onCreate from the "filter" argument Bundle; timelinesInfo hands
     * them back to the page under "filter".
     */
    private final Map<String, String> filterMap = new HashMap<>();

    /**
     * Each filter entry is copied into a Bundle of strings so it can travel as a fragment
     * argument, and params travels as its JSON text. Both filter and params must be non-null,
     * because the filter's keySet is iterated and params.toString() is called. For example, filter
     * {"region":"uk"} becomes a Bundle holding region=uk under "filter".
     */
    public static StorefrontFragment create(String group, String displayTitle, Map<String, String> filter, JSONObject params) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle filterBundle = new Bundle();
        for (String key : filter.keySet()) {
            filterBundle.putString(key, filter.get(key));
        }

        fragment.setArguments(new StorefrontFragmentArgs.Builder(group)
                .setFilter(filterBundle)
                .setFilterName(displayTitle)
                .setParams(params.toString())
                .build().toBundle());
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // With no arguments the empty Bundle still reaches fromBundle, which throws because
        // "group" is required. Saved-state entries are merged over the arguments, so a saved key
        // replaces the argument of the same name.
        Bundle safeBundle;
        if (getArguments() != null) {
            safeBundle = getArguments();
        } else {
            safeBundle = new Bundle();
        }
        if (savedInstanceState != null) {
            safeBundle.putAll(savedInstanceState);
        }
        StorefrontFragmentArgs args = StorefrontFragmentArgs.fromBundle(safeBundle);
        tabName = args.getGroup();
        Bundle filterBundle = args.getFilter();
        if (filterBundle != null) {
            for (String key : filterBundle.keySet()) {
                filterMap.put(key, filterBundle.getString(key));
            }
        }
        filterName = args.getFilterName();
        // params is always JSON text here, because fromBundle substitutes "{}" when it is absent.
        params = JSONUtils.parse(args.getParams());

        Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
        // Converts the broadcast extras into {editionId, progress, state} and pushes them to the
        // page's "timeline" update script. The broadcast is ignored while no web view exists.
        handlers.put(AppBroadcastReceiver.Action.EditionUpdate, (extras) -> {
            if (webView != null) {
                boolean updating = extras.getBoolean("downloading");
                double progress = extras.getDouble("progress");
                String editionId = extras.getString("editionId");
                String downloadError = extras.getString("downloadError");

                JSONObject update = new JSONObject();
                JSONUtils.put(update, "editionId", editionId);
                JSONUtils.put(update, "progress", progress);
                JSONUtils.put(update, "state", updating ? "downloading" : "idle");
                if (!TextUtils.isEmpty(downloadError)) {
                    // When the device is offline, the page gets the localised not-online message
                    // in place of the raw download error.
                    JSONUtils.put(update, "downloadError", App.getDevice().isConnected() ? downloadError : StringUtils.getLocalisableString(R.string.not_online_message));
                }
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timeline", update.toString()), null);
            }
        });
        // Forwards only the name of the written key to the page, under the "Key" extra.
        handlers.put(AppBroadcastReceiver.Action.KeyStoreWritten, (extras) -> {
            PugpigBridgeService.postKeystoreUpdate(webView, extras.getString("Key"));
        });

        localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), handlers);

        // Registered under this fragment's hashCode, which is the same key onDestroy uses to
        // remove it. Each auth change asks the page to refresh both the general and the issue
        // authorisation status.
        App.getAuth().addOnAuthChanged(hashCode(), (message) -> {
            if (webView != null) {
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clearing the receiver here stops broadcast handlers from reaching the web view once the
        // fragment is destroyed.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        if (webView != null) {
            // The web view is detached from whatever ViewGroup currently holds it before destroy
            // is called.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a repeat call, such as when the fragment returns from the back stack, the existing
        // page is asked to refresh its timelines instead of being reloaded.
        if (viewGroup != null) {
            revalidateStorefront();
            return viewGroup;
        }

        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_storefront, container, false);
        webView = viewGroup.findViewById(R.id.storefront_webview);

        WebViewHelper.configureWebView(getActivity(), webView, "Storefront", false, false);

        StorefrontBridge bridge = new StorefrontBridge();
        // Page script reaches timelinesInfo, timelines, trackAnalyticsEvent and providerAction
        // through this name.
        webView.addJavascriptInterface(bridge, "pugpigBridgeService");

        // Font size is injected both when the page first becomes visible and when loading
        // finishes, so the setting applies early and is applied again after load.
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                WebViewHelper.injectFontSize(webView, s);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String s) {
                super.onPageCommitVisible(webView, s);
                WebViewHelper.injectFontSize(webView, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Link handling is delegated with a "Storefront" deep-link source and uses the
                // fragment's own web view field rather than the callback argument.
                return standardShouldOverrideUrlLoading(getActivity(), StorefrontFragment.this.webView, request, new App.DeepLinkSource("Storefront"));
            }
        });

        webView.loadBoltUrl(App.getURLWriter().noxyURL(App.getBoltStorefrontHtmlUrl()));

        return viewGroup;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            // cycle the web view through pause and resume
            this.webView.onPause();
            this.webView.onResume();
        }
    }

    protected class StorefrontBridge extends PugpigBridgeService {

        @JavascriptInterface
        public String timelinesInfo() {
            // Works on a clone so the fragment's stored params stay unchanged between calls.
            // baseurl is the configured timelines URL after passing through noxyURL.
            JSONObject json = JSONUtils.clone(params);
            JSONUtils.put(json, "baseurl", App.getURLWriter().noxyURL(App.getConfig().timeLinesURL.toExternalForm()));
            JSONArray cssArray = json.optJSONArray("css");
            if (cssArray != null) {
                JSONArray transformedArray = new JSONArray();
                // Each non-empty css entry is resolved against configBaseUrl and then passed
                // through noxyURL, and empty entries are dropped. For example, ["style.css", ""]
                // yields a one-element array holding the resolved URL.
                for (int n = 0; n < cssArray.length(); ++n) {
                    String s = cssArray.optString(n);
                    if (!TextUtils.isEmpty(s)) {
                        URL cssUrl = URLUtils.URLWithString(s, App.getConfig().configBaseUrl);
                        transformedArray.put(App.getURLWriter().noxyURL(cssUrl.toExternalForm()));
                    }

                }
                JSONUtils.put(json, "css", transformedArray);
                // debugLogs is set only inside this branch, so it appears only when params carries
                // a "css" array.
                JSONUtils.put(json, "debugLogs", AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG));
            }

            JSONObject filterBack = new JSONObject();
            for (String key : filterMap.keySet()) {
                JSONUtils.put(filterBack, key, filterMap.get(key));
            }
            JSONUtils.put(json, "filter", filterBack);

            return json.toString();
        }

        @JavascriptInterface
        public String timelines(String filter) {
            JSONObject criteria = JSONUtils.parse(filter);
            Map<String, String> filterCriteria = new HashMap<>();
            for (Iterator<String> keys = criteria.keys(); keys.hasNext(); ) {
                final String filterKey = keys.next();
                filterCriteria.put(filterKey, criteria.optString(filterKey, ""));
            }

            return App.getCatalogFeed().getSynchronousState().filteredByAuthorisedFeeds().fold(
                    (feedReferences) -> {
                        JSONArray filtered = new JSONArray();
                        for (FeedReference f : feedReferences) {
                            if (f.matchesFilter(filterCriteria)) {
                                filtered.put(f.rawEntry);
                            }
                        }
                        return filtered.toString();
                    }, (feedFailure) -> {
                        return "[]";
                    });
        }

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String eventStr) {
            // Every event is tagged with this fragment's tab name and filter name.
            App.getAnalytics().trackSendJSONAnalyticsEvent(eventStr, null, tabName, filterName);
        }

        @Override
        @JavascriptInterface
        public boolean providerAction(String path) {
            // Returns false while there is no web view.
            return webView != null && providerAction(webView, path);
        }
    }

    public void onVisibilityChanged(boolean visible) {
        // Builds the analytics screen path from "/t" plus each non-empty name. For example, tab
        // "news" with filter "Latest" gives "/t/news/Latest", and an empty tab with the same
        // filter gives "/t/Latest".
        if (visible) {
            String path = "/t";
            if (!TextUtils.isEmpty(tabName)) {
                path += String.format(Locale.US, "/%s", tabName);
            }
            if (!TextUtils.isEmpty(filterName)) {
                path += String.format(Locale.US, "/%s", filterName);
            }

            App.getAnalytics().setScreen(getActivity(), path, null, null, null, tabName, filterName);
        } else if (this.webView != null) {
            // cycle the web view through pause and resume
            this.webView.onPause();
            this.webView.onResume();
        }
    }

    public void scrollToTop() {
        if (webView != null) {
            webView.scrollTo(0, 0);
        }
    }

    /**
     * Returns -1 when there is no web view, which keeps that case apart from a real scroll offset
     * of 0.
     */
    public int getScrollYPosition() {
        if (webView != null) {
            return webView.getScrollY();
        }
        return -1;
    }

    /**
     * Asks the page to re-run its "timelines" update script so it fetches fresh results through
     * the bridge.
     */
    private void revalidateStorefront() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timelines"), null);
        }
    }


}
