/*
 * Configures WebViews for the app's embedded web content and builds the strings they need: a
 * composed user agent, URLs with injected query parameters, and a font-size script.
 * configureWebView is the main entry point. It applies settings, appends the app's agent to the
 * WebView default and applies dark-mode settings. It then installs WebViewHelperWebChromeClient
 * and, when asked, a JavaScript bridge. The default user agent and dark-mode support live in
 * static caches backed by shared preferences. The validated* methods query the WebView and rewrite
 * the cache and the preference when the value has changed, while the plain getters try the cache,
 * then the preference, and only then validate.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Code for performing common WebView-related tasks
 */
public class WebViewHelper {

    /**
     * Null until first computed, then holds the last known result from darkModeIsFeasible or
     * validatedDarkModeIsFeasible.
     */
    static Boolean cachedDarkModeSupport;
    /**
     * Default WebView user agent, loaded from preferences or queried from WebSettings; null until
     * first needed.
     */
    static String cachedDefaultUserAgent;
    /**
     * Set on the first validatedDefaultUserAgent call, so the WebView is queried at most once per
     * process while a cached value exists.
     */
    static boolean hasValidatedCachedDefaultUserAgent;

    /**
     * Constructs a device user agent string, of the form:
     * - PugpigBolt 1.0.0 (Xiaomi, Android 13) on Tablet (model Mi Pad)
     */
    public static String getUserAgent() {
        Context context = App.getContext();

        // Falls back to the manufacturer when the brand is null or blank.
        String buildBrand = Build.BRAND;
        if(buildBrand == null || buildBrand.isEmpty())           //in case brand removed by OEM
            buildBrand = Build.MANUFACTURER;

        // Produces text such as "<label> <version> (BrandX, Android 13) on <device_type string>
        // (model M1)"; Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "PugpigBolt %s (%s, Android %s) on %s (model %s)",
                "4.4.2",
                buildBrand,
                Build.VERSION.RELEASE,
                context.getString(R.string.device_type),
                Build.MODEL);
    }

    /**
     * Common configuration/fixes for WebView instances
     */
    public static void configureWebView(Activity activity, WebView webView, String name, boolean useBridge, boolean supportPassThroughPopups) {
        WebSettings settings = webView.getSettings();

        //allow javascript, and local storage from javascript
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        //append our own user agent to the default, for interpreting by WebView JS code/websites
        validatedDefaultUserAgent();
        // validatedDefaultUserAgent runs first so getDefaultUserAgent returns the value reported
        // by the current WebView rather than one persisted by an earlier run; the result is
        // "<default agent> - <getUserAgent()>".
        settings.setUserAgentString(getDefaultUserAgent() + " - " + getUserAgent());

        //avoid requiring any tap for playing inline/background videos etc.
        settings.setMediaPlaybackRequiresUserGesture(false);

        //allow file:// access
        settings.setAllowFileAccess(true);

        //don't force secondary font zooming
        settings.setTextZoom(100);

        //want to allow pinch-to-zoom events, but want no actual zoom buttons
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Built-in controls enable pinch handling, and hiding the display controls keeps the
        // on-screen zoom buttons away.
        settings.setDisplayZoomControls(false);

        //allow mixed http and https content
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //raster content even while offscreen
        settings.setOffscreenPreRaster(true);

        //special: support 3rd party javascript popups?
        if(supportPassThroughPopups)
            settings.setSupportMultipleWindows(true);   //force use of onCreateWindow (requires above javascript enabled)

        //refresh the cached dark mode support, then apply dark mode if it's available
        validatedDarkModeIsFeasible();
        // The cache was refreshed just above; the force-dark calls sit in a try so any exception
        // from WebSettingsCompat is swallowed and the page keeps its default settings.
        if(App.getConfig().darkModeIsAvailable()) {
            try {
                //only darken via the web page's own theme
                WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);

                //are we native in dark mode?
                if(AppUtils.isAppInDarkmode())
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                else
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
            }
            catch (Exception e) {
                //ignore failures
            }
        }

        //add custom console logging, and custom video playback
        webView.setWebChromeClient(new WebViewHelperWebChromeClient(activity, webView, name));
        
        //By default the background of the WebView is white. This changes that to transparent.
        webView.setBackgroundColor(Color.TRANSPARENT);

        //register new web views with adProvider
        if(App.getAdProvider() != null)
            App.getAdProvider().registerWebAdView(webView);

        //add javascript communication bridge, unless disabled
        if(useBridge) {
            // Exposed to page JavaScript under the name pugpigBridgeService.
            webView.addJavascriptInterface(new PugpigBridgeService() {
                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    // JavascriptInterface methods are not invoked on the UI thread, so navigation
                    // is posted to it; in any other activity type the call does nothing.
                    if(activity instanceof TabContainerActivity)
                        activity.runOnUiThread(() -> ((TabContainerActivity)activity).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
                }

                @Override
                @JavascriptInterface
                public boolean providerAction(String message) {
                    // Delegates to the two-argument providerAction with this WebView and returns
                    // its result to the page.
                    return providerAction(webView, message);
                }
            }, "pugpigBridgeService");
        }
    }

    /** Is our pugpigBridgeService allowed to be used with this URL? */
    public static boolean isBridgeSafeUrl(String url) {
        // Null or empty URLs are rejected before parsing.
        if(TextUtils.isEmpty(url))
            return false;
        Uri uri = Uri.parse(url);
        if(uri == null)
            return false;

        return "file".equals(uri.getScheme()) ||
                "localhost".equals(uri.getHost()) ||
                App.getConfig().liveDomain.equals(uri.getHost()) ||
                App.getConfig().secureDomains.contains(uri.getHost());
    }

    /**
     * Returns the URI unchanged when the config supplies no parameters for it; otherwise each
     * configured key is appended, without replacing any existing parameter of the same name, and
     * its value goes through placeholder substitution.
     */
    public static Uri injectConfigQueryParamsForUri(Uri uri) {
        HashMap<String, String> params = App.getConfig().getInjectedQueryParamsForUri(uri);
        if(params.isEmpty())
            return uri;
        else {
            Uri.Builder builder = uri.buildUpon();
            for(String key : params.keySet())
                builder.appendQueryParameter(key,
                        StringUtils.stringWithSubstitutions(params.get(key), param -> {
                            // The callback maps a placeholder name to its value; a null or
                            // unrecognised name becomes an empty string.
                            if(param != null) {
                                if("access_token".equals(param)) {
                                    String token = App.getAuth().activeThirdPartyToken();
                                    return (token != null) ? token : "";
                                }

                                // For example "userinfo.email" looks up "email" in the auth
                                // user-info map, yielding "" when it is absent.
                                if(param.startsWith("userinfo.")) {
                                    String name = param.substring("userinfo.".length());
                                    String value = App.getAuth().userInfo().get(name);
                                    return (value != null) ? value : "";
                                }

                                if(param.equals("app.darkmode")) {
                                    // Reflects the user's stored setting, not the resolved theme:
                                    // follow-system or any other mode gives "System".
                                    switch (App.userDarkmodeSetting()) {
                                        case AppCompatDelegate.MODE_NIGHT_YES:
                                            return "Dark";
                                        case AppCompatDelegate.MODE_NIGHT_NO:
                                            return "Light";
                                        default:
                                            return "System";
                                    }
                                }
                            }

                            return "";
                        }));

            return builder.build();
        }
    }
    /**
     * Null passes through; otherwise the result is the re-serialised URI after injection.
     */
    public static String injectConfigQueryParamsForUrl(String url) {
        if(url == null)
            return null;

        return injectConfigQueryParamsForUri(Uri.parse(url)).toString();
    }

    /** Is dark mode theoretically (at some point) feasible? */
    public static boolean darkModeIsFeasible() {
        //cache
        if(cachedDarkModeSupport == null) {
            //first time or different webview, so safe check
            if(App.getSharedPreferences().contains("com.altero.bolt.darkmode_supported"))
                cachedDarkModeSupport = App.getSharedPreferences().getBoolean("com.altero.bolt.darkmode_supported", false);
            else
                cachedDarkModeSupport = validatedDarkModeIsFeasible();
        }

        //return cache
        return cachedDarkModeSupport;
    }
    /**
     * Feature checks that throw count as unsupported; the preference is written only when the
     * result differs from the cache, so repeated calls avoid needless writes.
     */
    private static boolean validatedDarkModeIsFeasible() {
        //work out if supported
        boolean supported = false;
        try {
            supported = WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY);
        } catch (Throwable throwable) {
            //ignore failure
        }

        //changed? re-cache
        if(cachedDarkModeSupport == null || supported != cachedDarkModeSupport) {
            cachedDarkModeSupport = supported;
            App.getSharedPreferences().edit()
                    .putBoolean("com.altero.bolt.darkmode_supported", supported)
                    .apply();
        }

        //return
        return supported;
    }

    /**
     * Tries the cache, then the stored preference, and queries the WebView only if neither holds a
     * value, so it can return a value saved by an earlier run until validatedDefaultUserAgent
     * refreshes it.
     */
    public static String getDefaultUserAgent() {
        if(cachedDefaultUserAgent == null) {
            if(App.getSharedPreferences().contains("com.altero.bolt.default_user_agent"))
                cachedDefaultUserAgent = App.getSharedPreferences().getString("com.altero.bolt.default_user_agent", null);
            if(cachedDefaultUserAgent == null)
                cachedDefaultUserAgent = validatedDefaultUserAgent();
        }

        return cachedDefaultUserAgent;
    }
    public static String validatedDefaultUserAgent() {
        //check cache
        if(hasValidatedCachedDefaultUserAgent && cachedDefaultUserAgent != null)
            return cachedDefaultUserAgent;

        //grab current value
        hasValidatedCachedDefaultUserAgent = true;
        // If the query throws, this initial value is cached and persisted exactly like a real
        // agent string.
        String defaultUserAgent = "???";
        try {
            defaultUserAgent = WebSettings.getDefaultUserAgent(App.getContext());
        } catch (Throwable throwable) {
            //ignore failure
        }

        //changed? re-cache
        if(cachedDefaultUserAgent == null || !cachedDefaultUserAgent.equals(defaultUserAgent)) {
            cachedDefaultUserAgent = defaultUserAgent;
            App.getSharedPreferences().edit()
                    .putString("com.altero.bolt.default_user_agent", defaultUserAgent)
                    .apply();
        }

        //return
        return defaultUserAgent;
    }

    public static void injectFontSize(WebView webView, String url) {
        if(isBridgeSafeUrl(url)) {
            // Runs only for URLs accepted by isBridgeSafeUrl; %f renders the scale with six
            // decimals and %% yields a literal percent, so 1.2 becomes (1.200000*100) + '%', a
            // 120% root font size.
            webView.evaluateJavascript(String.format(Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';", App.activeFontSize()), null);
        }
    }
}
