/*
 * Routes a web view's link taps and load errors through the app. standardShouldOverrideUrlLoading
 * passes only main-frame requests to launchUrl. launchUrl maps local-proxy URLs back to their
 * source URL before calling App.handleDeepLink. Both error callbacks feed the one overridable
 * onWebViewReceivedError, which does nothing unless a subclass overrides it.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.noxy.WebServer;

/**
 * WebViewClient of the app's web views. Every load error, whether the WebView's own (negative
 * ERROR_* codes) or an HTTP error status, of the main frame or of a sub-resource, reaches
 * onWebViewReceivedError. Link taps go to the app's deep-link handling.
 */
public class WebViewHelperClient extends WebViewClient {

    /**
     * Hands the URL to the app's deep-link handling, which opens content, tabs, commands or an
     * external browser. A URL of the local proxy is handed on as its source URL.
     *
     * @return true when the app took the URL, so the web view must not load it itself
     */
    public static boolean launchUrl(Activity activity, @Nullable WebView view, String url, App.DeepLinkSource source) {
        // A missing activity or URL counts as not handled, so the web view loads the URL itself.
        if (activity == null || url == null) {
            return false;
        }

        // A URL served by the local proxy is rewritten by the URL writer to its source URL, so the
        // deep-link rules see that address; any other URL passes unchanged.
        String targetUrl = WebServer.isProxyUrl(url) ? App.getURLWriter().sourceURL(url) : url;
        return App.handleDeepLink(activity, Uri.parse(targetUrl), source);
    }

    /**
     * Link policy of the tab, timeline and storefront pages: main-frame navigations go to the
     * deep-link handling, sub-frames load in place.
     */
    public static boolean standardShouldOverrideUrlLoading(Activity activity, WebView view, WebResourceRequest request, App.DeepLinkSource source) {
        // Returning false for sub-frames such as iframes keeps them loading inside the page.
        if (!request.isForMainFrame()) {
            return false;
        }

        return launchUrl(activity, view, request.getUrl().toString(), source);
    }

    /**
     * Called for every load error; errorCode is a WebViewClient.ERROR_* code or an HTTP status.
     */
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // No super call: the default forwards main-frame errors to the old form, which would
        // report them twice
        onWebViewReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // The HTTP status goes into errorCode and the reason phrase into description. Overrides
        // can tell the two kinds apart by sign: HTTP statuses are positive, and WebView errors are
        // negative ERROR_* codes.
        onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
    }
}
