/*
 * Fans analytics calls out to a list of registered providers and builds the string dimensions that
 * each event carries. Providers join through addProvider. While the persisted enabled flag is on,
 * sendEvent, setScreen, setUserInfo and didScroll loop over them, and aggregate providers get
 * their own treatment for filtered events and user info. Each track method picks an action name, a
 * category and a label, then calls eventDimensions, which merges the user dimensions, the caller's
 * parameters, device and account state, and edition and story fields. On authorisation broadcasts,
 * user info and the third-party token are refreshed on the main thread, and the currentScreen
 * value kept by setScreen drives screenCategory for later events.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.media3.common.MediaItem;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.util.TimeUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.util.JSONUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Presents itself as a single Analytics, scroll-depth tracker and deeplink handler, and forwards
 * each of these calls to the providers it holds.
 */
public class AnalyticsDispatcher implements Analytics, AnalyticsScrollDepthTracking, DeeplinkHandler {
    /**
     * UserDefaults key for the persisted enabled flag. The constructor reads it, and setEnabled
     * writes it only when the value actually changes.
     */
    final private static String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

    /**
     * Holds every provider, aggregate ones included, in registration order. Order matters for
     * openUri and menuItemActionView, where the first provider that answers wins.
     */
    private final ArrayList<AnalyticsProvider> providers = new ArrayList<>();
    /**
     * Holds only non-aggregate providers, keyed by the identifier passed to addProvider. A
     * repeated identifier replaces the earlier entry. Only requestProviderView and runScriptAction
     * look providers up here.
     */
    private final HashMap<String,AnalyticsProvider> providerNames = new HashMap<>();

    /**
     * Last screen name accepted by setScreen. Because it starts as "unknown", the first real
     * screen name always counts as a change. screenCategory derives the category of later events
     * from it.
     */
    private String currentScreen = "unknown";
    /**
     * Kept in step with every provider's own flag through addProvider and setEnabled.
     */
    private boolean enabled;


    /**
     * Last user info map that was processed. Setting it to null forces the next
     * updateDimensionsFromUserInfo to rebuild and resend, even when auth returns an equal map.
     */
    private Map<String, String> userInfo = null;

    /**
     * Last third-party token pushed to providers. The empty string stands for "nothing sent yet",
     * so any non-empty token from auth counts as new.
     */
    private String authToken = "";

    /**
     * Custom analytics entries from user info. eventDimensions copies them in first, so caller
     * parameters and built-in keys with the same name override them.
     */
    private Map<String, String> userAnalyticsDimensions = new HashMap<String, String>();

    /**
     * Public and assigned from outside. While it is null, screen counting for the push permission
     * prompt is skipped entirely.
     */
    public Push pushDispatcher;


    /**
     * Reads the persisted enabled flag and falls back to the config default when nothing has been
     * stored yet.
     */
    public AnalyticsDispatcher() {
        enabled = new UserDefaults().boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED,
                App.getConfig().analyticsTrackingDefault);

        // These calls run before any provider is added; addProvider hands the user info and token
        // on to each provider as it is added.
        updateDimensionsFromUserInfo();
        updateAnalyticsAuthToken();

        // Posting through a main-looper handler makes the broadcast-driven updates below run on
        // the main thread, whatever thread delivers the broadcast.
        Handler handler = new Handler(Looper.getMainLooper());

        // Authorisation changes of type userinfo rebuild the dimensions, and changes of type login
        // refresh the token. Any other type is ignored. The type is compared by reference with the
        // constants.
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated, arg -> {
            Object type = arg.get("type");

            if (type == Authorisation.ChangeType.userinfo) {
                handler.post(this::updateDimensionsFromUserInfo);
            }
            if (type == Authorisation.ChangeType.login) {
                handler.post(this::updateAnalyticsAuthToken);
            }
        });
    }

    /**
     * Rebuilds user-derived state only when auth's user info differs from the last map, as judged
     * by Objects.equals. Keys are sorted by prefix: custom_tags values become trimmed comma-split
     * lists, custom_analytics values become event dimensions, and user values are copied flat.
     * Keys with none of these prefixes are dropped. The flat map and the tags then go to
     * setUserInfo, which forwards them only while enabled; userAnalyticsDimensions is updated
     * either way.
     */
    private void updateDimensionsFromUserInfo() {
        Map<String, String> userInfo = App.getAuth().userInfo();

        // When auth returns an equal map, nothing is resent. This is also the path taken when both
        // the stored and the new map are null.
        if (Objects.equals(this.userInfo, userInfo)) return;
        this.userInfo = userInfo;

        // Replaced with a new map rather than added to, so custom analytics keys that have
        // vanished from user info stop appearing in events.
        userAnalyticsDimensions = new HashMap<>();

        Map<String, String> userInfoFlat = new HashMap<>();
        Map<String, List<String>> userInfoTags = new HashMap<>();

        for (String key : this.userInfo.keySet()) {
            if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                String tags = this.userInfo.get(key);
                // For example, the value " news, sport " becomes ["news", "sport"] after the trim
                // below. A null value becomes a list holding one empty string.
                String[] tagsArray = tags != null ? tags.split(",") : new String[] {""};
                for (int index = 0; index < tagsArray.length; ++index) {
                    tagsArray[index] = tagsArray[index].trim();
                }

                userInfoTags.put(key, Arrays.asList(tagsArray));
            }
            else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                userAnalyticsDimensions.put(key, this.userInfo.get(key));
            }
            else if (key.startsWith("http://schema.pugpig.com/user/")) {
                userInfoFlat.put(key, this.userInfo.get(key));
            }
        }

        setUserInfo(userInfoFlat, userInfoTags);
    }

    /**
     * Only a non-null token that differs from the stored one is stored and pushed. A null token
     * from auth leaves the previous token in place.
     */
    public void updateAnalyticsAuthToken() {
        String authToken = App.getAuth().activeThirdPartyToken();
        if (authToken != null && !this.authToken.equals(authToken)) {
            this.authToken = authToken;
            setAnalyticsAuthToken();
        }
    }

    /**
     * Sends the stored token to every provider that implements AnalyticsAuthToken. While disabled
     * nothing is sent, but updateAnalyticsAuthToken has already stored the token, so enabling
     * later does not resend it until the token changes or a provider is added.
     */
    public void setAnalyticsAuthToken() {
        if (isEnabled()) {
            for (AnalyticsProvider provider : providers) {
                if (provider instanceof AnalyticsAuthToken) {
                    ((AnalyticsAuthToken) provider).setAuthToken(this.authToken);
                }
            }
        }
    }

    /**
     * The new provider receives the current enabled state before anything else reaches it.
     * Clearing both cached values makes the two update calls resend user info and the token to all
     * providers, existing ones included, as long as tracking is enabled.
     */
    public void addProvider(String identifier, AnalyticsProvider provider) {
        provider.setEnabled(enabled);

        providers.add(provider);

        // The user info and token known so far are sent again, so the new provider gets them too.
        this.userInfo = null;
        this.authToken = "";
        updateDimensionsFromUserInfo();
        updateAnalyticsAuthToken();

        // Aggregate providers still receive events, but requestProviderView and runScriptAction
        // cannot reach them by identifier.
        if (!provider.isAggregate) {
            providerNames.put(identifier, provider);
        }
    }

    /**
     * Returns true only when at least one provider is registered and the config turns analytics
     * consent on.
     */
    public boolean isBasicConsentEnabled() {
        return !providers.isEmpty() && App.getConfig().analyticsConsentEnabled;
    }

    /**
     * Matches on the provider's canonical class name, not on the identifier given to addProvider,
     * and searches aggregate providers too. Returns the first match in registration order, or
     * null. providerName must not be null.
     */
    public AnalyticsProvider getProviderByName(String providerName) {
        for (AnalyticsProvider provider : providers) {
            if (providerName.equals(provider.getClass().getCanonicalName())) {
                return provider;
            }
        }

        return null;
    }

    /**
     * Combines the app version name resource, two fixed strings and the build number resource into
     * a single display string.
     */
    public static String getAppVersion(Context context) {
        return String.format("%s (Android Bolt %s rev %s (%s))",
            context.getString(R.string.app_version_name),
            "4.4.2",
            "e39460d7",
            context.getString(R.string.bitrise_build_number));
    }
    
    
    /**
     * Same as the four-argument form with a null label, which the log prints as "(null)".
     */
    public void sendEvent(String action, String category, Map<String, String> params) {
        sendEvent(action, category, null, params);
    }


    /**
     * Send analytic events to all providers
     */
    @Override
    public void sendEvent(String action, String category, String label, Map<String, String> params) {
        // While disabled, the event is neither forwarded nor logged.
        if (!isEnabled()) return;

        // An action listed in the config's filtered set reaches only aggregate providers, and the
        // log line marks it "(suppressed)".
        boolean filtered = App.getConfig().filteredAnalyticsEvents.contains(action);

        for (AnalyticsProvider provider : providers) {
            if (filtered && !provider.isAggregate) {
                continue;
            }

            provider.sendEvent(action, category, label, params);
        }

        // params.toString() needs a non-null map. Every track method in this class passes one
        // built by eventDimensions or mediaDimensions.
        App.getLog().i("Analytics event: %s%s %s %s %s",
                filtered ? "(suppressed) " : "",
                action, category, label == null ? "(null)" : label, params.toString());
    }
    
    
    /**
     * Acts only when screenName differs from the current screen, so repeated calls for the same
     * screen forward nothing and add nothing to the push counter.
     */
    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
        if (!TextUtils.equals(currentScreen, screenName)) {
            currentScreen = screenName;

            // The screen is recorded and counted before the enabled check, so screenCategory and
            // the push prompt counter stay current even while tracking is off.
            countScreenForPushRequest(activity);

            if (!isEnabled()) return;

            for (AnalyticsProvider provider : providers) {
                provider.setScreen(activity, screenName, params);
            }

            App.getLog().i("Analytics screen: %s %s", screenName, params.toString());
        }
    }

    /**
     * Counts visited screens and requests push permission on the third one.
     *
     * @param activity the current activity
     */
    private void countScreenForPushRequest(Activity activity) {
        // Does nothing unless a push dispatcher is set and the activity is a BaseActivity. The
        // count is persisted, so it carries across launches.
        if (pushDispatcher != null && activity instanceof BaseActivity) {
            UserDefaults userDefaults = new UserDefaults();

            if (!userDefaults.boolForKey("BoltOnboardingCompleted")) {
                // Only count screens once onboarding has been completed.
                return;
            }

            int screensVisitedBeforePushRequest = 3;

            // Reads the stored counter under its fixed key and adds one for the screen being shown
            // now. An absent key is read as the int default.
            int numberOfScreensVisited = userDefaults.intForKey("BOLT-6931") + 1;

            userDefaults.setInt(numberOfScreensVisited, "BOLT-6931");
            userDefaults.synchronize();

            // Uses equality rather than greater-or-equal, so the request fires only on the call
            // that moves the count from 2 to 3. Later screens push the count past 3 and never
            // trigger it again.
            if (numberOfScreensVisited == screensVisitedBeforePushRequest) {
                pushDispatcher.requestPermission((BaseActivity) activity);
            }
        }
    }


    /**
     * Does nothing while disabled. Otherwise every provider gets the tags, non-aggregate providers
     * get the full flat map, and aggregate providers get a reduced map.
     */
    @Override
    public void setUserInfo(Map<String, String> userInfoFlat, Map<String, List<String>> userInfoTags) {
        if (!isEnabled()) return;

        // Fix up the userInfoFlat to only contain the user ID for the aggregators
        Map<String, String> aggregateUserInfoFlat = null;

        for (AnalyticsProvider provider : providers) {
            if (provider.isAggregate) {
                // The reduced map is built once, on the first aggregate provider, and the same
                // instance is passed to every aggregate provider after it.
                if (aggregateUserInfoFlat == null) {
                    aggregateUserInfoFlat = new HashMap<>();
                    String userId = userInfoFlat.get("http://schema.pugpig.com/user/id");
                    // A missing or empty user id leaves the reduced map empty rather than storing
                    // an empty value.
                    if (!TextUtils.isEmpty(userId)) {
                        aggregateUserInfoFlat.put("http://schema.pugpig.com/user/id", userId);
                    }
                }

                provider.setUserInfo(aggregateUserInfoFlat, userInfoTags);
            }
            else {
                provider.setUserInfo(userInfoFlat, userInfoTags);
            }
        }

        App.getLog().i("Analytics custom analytics:%s, custom tags:%s", userInfoFlat.toString(), userInfoTags.toString());
    }


    /**
     * Only providers that implement AnalyticsScrollDepthTracking see scroll positions, and only
     * while enabled.
     */
    @Override
    public void didScroll(Activity activity, Point scrollPositions, Size sizeWidthHeight) {
        if (!isEnabled()) return;

        for (AnalyticsProvider provider : providers) {
            if (provider instanceof AnalyticsScrollDepthTracking) {
                ((AnalyticsScrollDepthTracking) provider).didScroll(activity, scrollPositions, sizeWidthHeight);
            }
        }
    }

    /**
     * Runs whether or not tracking is enabled. Providers are asked in registration order. Returns
     * false when no DeeplinkHandler claims the URI, including when there are no providers.
     */
    @Override
    public boolean openUri(Context context, Uri uri) {
        for (AnalyticsProvider provider : providers) {
            if ((provider instanceof DeeplinkHandler) && ((DeeplinkHandler) provider).openUri(context, uri)) {
                // The provider has handled the deeplink
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the provider up by its addProvider identifier. Returns null when the identifier is
     * unknown, belongs to an aggregate provider, or names a provider that does not implement
     * ThirdPartyViewHandler.
     */
    public ViewGroup requestProviderView(Context context, String providerName, JSONObject args) {
        AnalyticsProvider provider = providerNames.get(providerName);

        if (provider instanceof ThirdPartyViewHandler) {
            return ((ThirdPartyViewHandler)provider).requestProviderView(context, args);
        }

        return null;
    }

    /**
     * Returns whatever the provider returns, or false when no suitable provider is named. The
     * WebView is held weakly so a pending result callback does not keep it alive. The result is
     * inserted into the script as raw text: callback "onDone" with result {"ok":1} runs
     * onDone({"ok":1}).
     */
    public boolean runScriptAction(String providerName, JSONObject args, WebView webView, String callback) {
        AnalyticsProvider provider = providerNames.get(providerName);

        if (provider instanceof ThirdPartyScriptActionHandler) {
            WeakReference<WebView> wrWebView = new WeakReference<>(webView);
            return ((ThirdPartyScriptActionHandler)provider).runScriptAction(args, result -> {
                // The outer check skips posting when there is no callback or the view is already
                // gone. The view is checked again on the main thread because it may have been
                // collected or detached in the meantime.
                if (!TextUtils.isEmpty(callback) && wrWebView.get() != null) {
                    App.runOnMainThread(() -> {
                        WebView wv = wrWebView.get();
                        if (wv != null && wv.getParent() != null) {
                            wv.evaluateJavascript(String.format("%s(%s)", callback, result), null);
                        }
                    });
                }
            });
        }

        return false;
    }

    /**
     * Returns the first non-null view offered by a ThirdPartyMenuItemActionViewProvider, in
     * registration order, or null when none offers one.
     */
    public View menuItemActionView(Context context, BoltConfig.CustomTab.ToolbarIcon.Type type, String url) {
        for (AnalyticsProvider provider : providers) {
            if (provider instanceof ThirdPartyMenuItemActionViewProvider) {
                View menuView = ((ThirdPartyMenuItemActionViewProvider) provider).menuItemActionView(context, type, url);
                if (menuView != null) {
                    return menuView;
                }
            }
        }

        return null;
    }

    /**
     * Like the other setScreen overloads below, this builds the full dimension map before
     * setScreen checks whether the screen has changed.
     */
    public void setScreen(Activity activity, String screenName) {
        setScreen(activity, screenName, eventDimensions(null, null, null, null));
    }

    public void setScreen(Activity activity, String screenName, Story story) {
        setScreen(activity, screenName, eventDimensions(null, story, null, null));
    }

    public void setScreen(Activity activity, String screenName, String pugpigURL) {
        Map<String, String> eventDimensions = eventDimensions(null, null, null,
                AnalyticsParamsMap.of("pugpigURL", pugpigURL));

        setScreen(activity, screenName, eventDimensions);
    }

    /**
     * The catalog item goes to eventDimensions directly, which skips the synchronous feed lookup
     * it would otherwise perform for feedId.
     */
    public void setScreen(Activity activity, String screenName,
            FeedReference catalogItem, String feedId, Story story, String tabGroup, String filterGroup) {
        Map<String, String> eventDimensions = eventDimensions(
                catalogItem, feedId, story, null, null, tabGroup, filterGroup);

        setScreen(activity, screenName, eventDimensions);
    }

    /**
     * The state is sent as "YES" or "NO". sendEvent drops the event if tracking is already
     * disabled when this runs.
     */
    public void trackAnalyticsTrackingToggled(boolean status) {
        sendEvent("BoltTrackingToggled", screenCategory(), "pugpigToggleState",
            eventDimensions(null, null, null,
                AnalyticsParamsMap.of("pugpigToggleState", stringFromBoolean(status))));
    }
    /**
     * Always filed under the article view category, whatever the current screen is.
     */
    public void trackScrollDepth(String scrollDepth, Story story) {
        sendEvent("BoltScroll", "/ArticleView", "pugpigScrollDepth",
                eventDimensions(null, story, null, AnalyticsParamsMap.of("pugpigScrollDepth", scrollDepth)));
    }

    /**
     * Reads "type" as the action and sends nothing when the JSON string or its type is empty. A
     * "story" object becomes a Story, and its isLatestStory flag switches the category to /Latest.
     * The label is always "param", and a non-empty "param" value is added under that key after the
     * dimensions are built.
     */
    public void trackSendTimelineAnalyticsEvent(String defaultScreenName, String jsonString
            , String tabGroup, String filterGroup) {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = JSONUtils.parse(jsonString);
            String action = json.optString("type");
            if (!TextUtils.isEmpty(action)) {
                Story story = null;
                Integer indexInTimeline = null;
                JSONObject storyJson = json.optJSONObject("story");
                String param = json.optString("param");
                String screenName = defaultScreenName;

                if (storyJson != null) {
                    story = new Story(storyJson);

                    if (storyJson.optBoolean("isLatestStory", false)) {
                        screenName = "/Latest";
                    }

                    // -1 marks a missing index and becomes null, so eventDimensions falls back to
                    // the story's own index. For example, index 2 gives pugpigPageNumber "3".
                    int index = json.optInt("index", -1);
                    indexInTimeline = index == -1 ? null : index;
                }

                // The "dimensions" entries go in as context parameters, so built-in keys computed
                // later override any entries with the same name.
                Map<String, String> contextParams = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
                Map<String, String> eventDimensions = eventDimensions(null,
                  null, story, indexInTimeline, contextParams, tabGroup, filterGroup);

                if (!TextUtils.isEmpty(param)) {
                    eventDimensions.put("param", param);
                }

                sendEvent(action, screenName, "param", eventDimensions);
            }
        }
    }

    /**
     * Here the action comes from "name" rather than "type". An empty "category" falls back to the
     * category of the current screen.
     */
    public void trackSendJSONAnalyticsEvent(String jsonString, Story story
            , String tabGroup, String filterGroup) {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = JSONUtils.parse(jsonString);
            String action = json.optString("name");
            if (!TextUtils.isEmpty(action)) {
                String screenName = json.optString("category");
                String param = json.optString("param");

                Map<String, String> contextParams = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
                Map<String, String> eventDimensions = eventDimensions(null,
                  null, story, null, contextParams, tabGroup, filterGroup);
                if (!TextUtils.isEmpty(param)) {
                    eventDimensions.put("param", param);
                }
                sendEvent(action, TextUtils.isEmpty(screenName) ? screenCategory() : screenName, "param", eventDimensions);
            }
        }
    }

    /**
     * contextParams may be null. eventDimensions then adds only its own keys.
     */
    public void trackThirdPartyEvent(String action, String screenName, String label, Map<String, String> contextParams) {
        sendEvent(action, screenName, label, eventDimensions(null, null, null, contextParams));
    }

    public void trackExternalLinkOpened(String destinationURL, String screenName, Story story, Integer indexInTimeLine,
                                        String tabGroup, String filterGroup) {
        Map<String, String> eventDimensions = eventDimensions(null, null, story, indexInTimeLine,
                AnalyticsParamsMap.of("pugpigDestinationURL", destinationURL), tabGroup, filterGroup);
        sendEvent("BoltExternalLinkOpened", screenName, "pugpigDestinationURL", eventDimensions);
    }

    /**
     * Uses the fixed category "Internal" instead of the current screen's category.
     */
    public void trackEditionAutoArchived(String feedId) {
        sendEvent("BoltEditionAutoArchived", "Internal", eventDimensions(feedId, null, null, null));
    }

    public void trackEditionDeleted(String feedId) {
        sendEvent("BoltEditionDeleted", screenCategory(), eventDimensions(feedId, null, null, null));
    }

    /**
     * The trigger method is recorded by its enum constant name.
     */
    public void trackDownloadStarted(String feedId, DownloadMethod method, String screenName) {
        sendEvent("BoltDownloadStarted", screenName, "pugpigTriggerMethod",
            eventDimensions(feedId, null, null,
                    AnalyticsParamsMap.of("pugpigTriggerMethod", method.name())));
    }

    /**
     * Every numeric count is turned into decimal text with Long.toString or Integer.toString.
     */
    public void trackDownloadCompleted(String feedId, DownloadMethod method, long size, int count,
                                       int downloaded, int notModified, String screenName) {
        sendEvent("BoltDownloadCompleted", screenName, "pugpigTriggerMethod", eventDimensions(feedId, null, null,
                AnalyticsParamsMap.of(
                        "pugpigTriggerMethod", method.name(),
                        "pugpigDownloadSize", Long.toString(size),
                        "pugpigDownloadAssetsCount", Integer.toString(count),
                        "pugpigDownloadAssetsDownloaded", Integer.toString(downloaded),
                        "pugpigDownloadAssetsNotModified", Integer.toString(notModified)
                )));
    }

    public void trackDownloadFailed(String feedId, DownloadMethod method,
                                       long size, int count, int downloaded, int notModified, String screenName, String error) {
        sendEvent("BoltDownloadFailed", screenName, "pugpigTriggerMethod", eventDimensions(feedId, null, null,
                AnalyticsParamsMap.of(
                        "pugpigTriggerMethod", method.name(),
                        "pugpigDownloadSize", Long.toString(size),
                        "pugpigDownloadAssetsCount", Integer.toString(count),
                        "pugpigDownloadAssetsDownloaded", Integer.toString(downloaded),
                        "pugpigDownloadAssetsNotModified", Integer.toString(notModified),
                        "pugpigError", error
                )));
    }

    public void trackEditionDownloadCancelled(String feedId) {
        sendEvent("BoltEditionDownloadCancelled", screenCategory(), eventDimensions(feedId, null, null, null));
    }

    public void trackDeleteAllEditions() {
        sendEvent("BoltDeleteAllEditions", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackShareOpened(String feedId, Story story, Integer indexInTimeline) {
        sendEvent("BoltShareOpened", screenCategory(), eventDimensions(feedId, story, indexInTimeline, null));
    }

    public void trackShare(String feedId, Story story, Integer indexInTimeline, String shareType) {
        sendEvent("BoltShare", screenCategory(), "pugpigShareType", eventDimensions(feedId, story, indexInTimeline,
                AnalyticsParamsMap.of("pugpigShareType", shareType)));
    }

    /**
     * A story without a feed id is attributed to the saved-stories feed id from StoryManager.
     * story must not be null.
     */
    public void trackSave(Story story, Integer indexInTimeline) {
        String feedId = TextUtils.isEmpty(story.getFeedId()) ? StoryManager.getSavedFeedId() : story.getFeedId();
        sendEvent("BoltSave", screenCategory(), eventDimensions(feedId, story, indexInTimeline, null));
    }

    public void trackUnsave(Story story, Integer indexInTimeline) {
        String feedId = TextUtils.isEmpty(story.getFeedId()) ? StoryManager.getSavedFeedId() : story.getFeedId();
        sendEvent("BoltUnsave", screenCategory(), eventDimensions(feedId, story, indexInTimeline, null));
    }

    /**
     * The product id is sent under the same key as the label, so providers can read the label's
     * value from params.
     */
    public void trackSinglePurchaseSelected(String productId, Story story) {
        sendEvent("BoltSinglePurchaseSelected", screenCategory(), "pugpigProductSKU",
                eventDimensions(null, story, null, AnalyticsParamsMap.of("pugpigProductSKU", productId)));
    }

    /**
     * The amount is rendered with Double.toString, so 4.99 is sent as "4.99" and 5 as "5.0".
     */
    public void trackSinglePurchase(String productId,
                                    String currencyCode, double amount, String transactionId, String provider) {
        Map<String, String> eventDimensions = eventDimensions(null, null, null,
                AnalyticsParamsMap.of(
                        "pugpigProductSKU", productId,
                        "internalStoreProvider", provider,
                        "internalPriceAmount", Double.toString(amount),
                        "internalPriceCurrency", currencyCode,
                        "internalTransactionId", transactionId
                ));
        sendEvent("BoltSinglePurchase", screenCategory(), "pugpigProductSKU", eventDimensions);
    }

    public void trackSubscriptionClicked() {
        sendEvent("BoltSubscriptionClicked", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackSubscriptionChosen(String productId) {
        sendEvent("BoltSubscriptionChosen", screenCategory(), "pugpigSubscriptionID",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigSubscriptionID", productId)));
    }

    public void trackSubscriptionDismissed() {
        sendEvent("BoltSubscriptionDismissed", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackSubscriptionPurchase(String productId,
                                    String currencyCode, double amount, String transactionId, String provider) {
        Map<String, String> eventDimensions = eventDimensions(null, null, null,
                AnalyticsParamsMap.of(
                        "pugpigSubscriptionID", productId,
                        "internalStoreProvider", provider,
                        "internalPriceAmount", Double.toString(amount),
                        "internalPriceCurrency", currencyCode,
                        "internalTransactionId", transactionId
                ));
        sendEvent("BoltSubscriptionPurchase", screenCategory(), "pugpigSubscriptionID", eventDimensions);
    }

    public void trackSubscriptionLinked(String error) {
        sendEvent("BoltSubscriptionLinked", "/Account/AppStorePurchases",
            eventDimensions(null, null, null,
                AnalyticsParamsMap.of("pugpigError", error)));
    }

    /**
     * A null story is allowed; the page number then stays unset.
     */
    public void trackMeteredDisplayShown(Story story, int count) {
        sendEvent("BoltMeterDisplayShown", screenCategory(), "pugpigLimitCount",
                eventDimensions(null, story, story != null ? story.indexInTimeline : null,
                    AnalyticsParamsMap.of("pugpigLimitCount", String.valueOf(count))));
    }

    public void trackMeterDisplayTapped(Story story) {
        sendEvent("BoltMeterDisplayTapped", screenCategory(),
                eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
    }

    /**
     * Builds the seven-argument dimensions so the tab and filter groups are added when they are
     * non-empty.
     */
    public void trackPaywallDisplayed(Story story, String tabGroup, String filterGroup) {
        sendEvent("BoltPaywallDisplayed", screenCategory(), eventDimensions(null,
                null, story, null, null, tabGroup, filterGroup));
    }

    public void trackPaywallDismissed(Story story) {
        sendEvent("BoltPaywallDismissed", screenCategory(), eventDimensions(null, story, null, null));
    }

    public void trackLoginSelected(Story story, String screenName) {
        sendEvent("BoltLoginSelected", screenCategory(), "pugpigSource",
            eventDimensions(null, story, null,
                AnalyticsParamsMap.of("pugpigSource", screenName)));
    }

    /**
     * Does nothing for a null story. Otherwise the destination is the story's own absolute URL and
     * its feed and index.
     */
    public void trackSwipeForward(Story currentStory) {
        if (currentStory != null) {
            trackSwipeForward(screenCategory(), currentStory.getAbsoluteUrl(),
                    currentStory.getFeedId(), currentStory, currentStory.indexInTimeline);
        }
    }

    /**
     * The explicit indexInTimeline takes precedence over the story's own index inside
     * eventDimensions.
     */
    public void trackSwipeForward(String screenName, String pugpigURL, String feedId,
                                  Story currentStory, Integer indexInTimeline) {
        sendEvent("BoltSwipeForward", screenName, "pugpigDestinationURL",
                eventDimensions(feedId, currentStory, indexInTimeline,
                        AnalyticsParamsMap.of("pugpigDestinationURL", pugpigURL)));
    }

    public void trackSwipeBackward(Story currentStory) {
        if (currentStory != null) {
            trackSwipeBackward(screenCategory(), currentStory.getAbsoluteUrl(),
                    currentStory.getFeedId(), currentStory, currentStory.indexInTimeline);
        }
    }

    public void trackSwipeBackward(String screenName, String pugpigURL, String feedId,
                                   Story currentStory, Integer indexInTimeline) {
        sendEvent("BoltSwipeBackward", screenName, "pugpigDestinationURL",
                eventDimensions(feedId, currentStory, indexInTimeline,
                        AnalyticsParamsMap.of("pugpigDestinationURL", pugpigURL)));
    }

    public void trackAlternateButtonTapped(Story currentStory) {
        sendEvent("BoltPDFThumbnailTapped", screenCategory(),
                eventDimensions(null, currentStory, null, null));
    }

    public void trackLogin() {
        sendEvent("BoltLogin", screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Maps known negative auth error codes to names. Any other code leaves pugpigError null when
     * it is passed to AnalyticsParamsMap.of.
     */
    public void trackLoginFailed(AuthError error) {
        int errorCode = error.code();

        String pugpigError = null;

        switch (errorCode) {
            case -9 -> pugpigError = "KGAuthErrorNoInternetConnection";
            case -7 -> pugpigError = "KGAuthErrorSignIn";
            case -4 -> pugpigError = "KGAuthErrorSubscriptionExpired";
            case -2 -> pugpigError = "KGAuthErrorNetworkFailure";
            case -1 -> pugpigError = "KGAuthErrorUnknown";
        }

        Map<String, String> eventDimensions =
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigError", pugpigError));

        sendEvent("BoltLoginFailed", screenCategory(), eventDimensions);
    }
    public void trackLoginDismissed() {
        sendEvent("BoltLoginDismissed", screenCategory(), eventDimensions(null, null, null, null));
    }

    public void trackLogout() {
        sendEvent("BoltLogout", screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * The initial feed id fills the edition fields, looked up synchronously in the catalog when
     * one exists.
     */
    public void trackScrubberOpen(String initialFeedId) {
        sendEvent("BoltScrubberOpen", "Scrubber",
            eventDimensions(initialFeedId, null, null, null));
    }

    public void trackScrubberClose(String initialFeedId) {
        sendEvent("BoltScrubberClose", "Scrubber",
            eventDimensions(initialFeedId, null, null, null));
    }

    /**
     * pugpigPageNumber is first set to the raw index here. eventDimensions then overwrites it with
     * index plus one whenever story is non-null, so index 4 ends up as "5". With a null story the
     * raw "4" stays.
     */
    public void trackScrubberItemSelected(Story story, int indexInTimeline) {
        sendEvent("BoltScrubberItemSelected", "Scrubber", "pugpigPageNumber",
                eventDimensions(null, story, indexInTimeline,
                        AnalyticsParamsMap.of("pugpigPageNumber", String.valueOf(indexInTimeline))));
    }

    public void trackScrubberSectionSelected(String section, String initialFeedId) {

        sendEvent("BoltScrubberSectionSelected", "Scrubber", "pugpigSection",
                eventDimensions(initialFeedId, null, null, AnalyticsParamsMap.of("pugpigSection", section)));
    }

    public void trackOnboardingActionTapped(String screenName) {
        sendEvent("BoltOnboardingActionTapped", screenCategory(), "pugpigScreenName",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigScreenName", screenName)));
    }

    public void trackOnboardingCompleted(String screenName) {
        sendEvent("BoltOnboardingCompleted", screenCategory(), "pugpigScreenName",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigScreenName", screenName)));
    }

    public void trackOnboardingSkipped(String screenName) {
        sendEvent("BoltOnboardingSkipped", screenCategory(), "pugpigScreenName",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigScreenName", screenName)));
    }

    /**
     * Only the filter and the tab and filter groups are supplied; there is no feed, story or
     * index.
     */
    public void trackStorefrontFilterTapped(String filter, String tabGroup, String filterGroup) {
        sendEvent("BoltStorefrontFilterTapped", screenCategory(), "pugpigFilter",
                eventDimensions(null, null, null,
                        null, AnalyticsParamsMap.of("pugpigFilter", filter),
                        tabGroup, filterGroup));
    }

    public void trackTabBarTapped(String tabKey) {
        sendEvent("BoltTabTapped", screenCategory(), "pugpigTabKey",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigTabKey", tabKey)));
    }

    /**
     * Builds a dimension map for the tab's feed, merges it under the timeline name, and passes the
     * result as context to a second build for feedId. Context keys go in first, so the outer
     * feed's edition keys replace the tab's. With tabFeedId "a" and feedId "b" both in the
     * catalog, pugpigEditionID ends up "b"; with a null feedId the tab's edition keys stay.
     */
    public void trackTimelinePickerTapped(String tabName, String tabFeedId,
                                          String screenName, String feedId,
                                          String tabGroup, String filterGroup) {
        Map<String, String> params = AnalyticsParamsMap.of("pugpigTimelineName", tabName);
        Map<String, String> tabParamsMap = eventDimensions(null, tabFeedId, null, null,
                null, tabGroup, filterGroup);
        params.putAll(tabParamsMap);

        Map<String, String> eventDimensions = eventDimensions(null, feedId, null, null,
                params, tabGroup, filterGroup);

        sendEvent("BoltTimelinePickerTapped", screenName, "pugpigTimelineName", eventDimensions);
    }

    public void trackSettingsItemSelected(String itemSelected, String pageName) {
        sendEvent("BoltSettingsSelected", screenCategory(), "pugpigItemSelected",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigItemSelected", itemSelected,
                                "pugpigPageName", pageName)));
    }

    /**
     * endTime acts as the duration fallback in mediaDimensions. It is only used when the media
     * item has no stored duration.
     */
    public void trackAudioPlay(MediaItem mediaItem, long startTime, long endTime) {
        sendEvent("BoltAudioPlay", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, startTime, endTime));
    }

    public void trackAudioStartedPlaying(MediaItem mediaItem, long startTime, long endTime) {
        sendEvent("BoltAudioStartedPlaying", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, startTime, endTime));
    }

    public void trackAudioPause(MediaItem mediaItem, long startTime, long endTime) {
        sendEvent("BoltAudioPause", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, startTime, endTime));
    }

    public void trackAudioSkipForward(MediaItem mediaItem, long startTime, long endTime) {
        sendEvent("BoltAudioSkipForward", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, startTime, endTime));
    }

    public void trackAudioSkipBack(MediaItem mediaItem, long startTime, long endTime) {
        sendEvent("BoltAudioSkipBack", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, startTime, endTime));
    }

    /**
     * Passes 0 as the duration, so the total becomes the stored duration, or 0 when none is
     * stored.
     */
    public void trackAudioSeekForward15(MediaItem mediaItem, long time) {
        sendEvent("BoltAudioSeekForward15", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, time, 0L));
    }

    public void trackAudioSeekBack15(MediaItem mediaItem, long time) {
        sendEvent("BoltAudioSeekBack15", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, time, 0L));
    }

    public void trackAudioClear() {
        sendEvent("BoltAudioClear", "AudioPlayer", eventDimensions(null, null, null, null));
    }

    public void trackAudioOfflineToggle(boolean isOfflineEnabled) {
        sendEvent("BoltAudioOfflineToggle", "AudioPlayer", "pugpigToggleState",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigToggleState", stringFromBoolean(isOfflineEnabled))));
    }

    /**
     * The same value is both elapsed and total, so a completed 90500 ms track reports 91 for both
     * when no duration is stored.
     */
    public void trackAudioTrackComplete(MediaItem mediaItem, long duration) {
        sendEvent("BoltAudioTrackComplete", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem, duration, duration));
    }

    /**
     * Goes through setScreen, so it is ignored while /AudioPlayer is already the current screen.
     */
    public void trackAudioPlayerAppear(Activity activity) {
        setScreen(activity, "/AudioPlayer", eventDimensions(null, null, null, null));
    }

    /**
     * Sends no timing keys, only the track name and the story dimensions.
     */
    public void trackAudioAddToQueue(MediaItem mediaItem) {
        sendEvent("BoltAudioAddToQueue", "AudioPlayer", "pugpigTrackName",
                mediaDimensions(mediaItem));
    }

    /**
     * Without a media item, only the general dimensions are sent. The speed is added afterwards in
     * either case, for example 1.5f as "1.5".
     */
    public void trackAudioSpeedChanged(float speed, MediaItem mediaItem) {
        Map<String, String> result;

        if (mediaItem == null) {
            result = eventDimensions(null, null, null, null);
        }
        else {
            result = mediaDimensions(mediaItem);
        }

        result.put("pugpigAudioSpeed", Float.toString(speed));

        sendEvent("BoltAudioSpeedChanged", "AudioPlayer", "pugpigAudioSpeed", result);
    }

    /**
     * The catalog item is supplied directly, so its identifier becomes the edition id and no
     * lookup is needed.
     */
    public void trackTimelinePullToRefresh(FeedReference catalogItem, String tabGroup, String filterGroup) {
        Map<String, String> eventDimensions = eventDimensions(
                catalogItem, null, null, null, null, tabGroup, filterGroup);
        sendEvent("BoltTimelinePullToRefresh", screenCategory(), eventDimensions);
    }

    public void trackToolbarIconTapped(String pugpigURL) {
        sendEvent("BoltToolbarIconTapped", screenCategory(), "pugpigURL",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigURL", pugpigURL)));
    }

    /**
     * Category "PushNotification" is fixed rather than taken from the current screen.
     */
    public void trackNotificationStatusChange(String pugpigNotificationStatus) {
        sendEvent("BoltNotificationStatusChange", "PushNotification", "pugpigNotificationStatus",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigNotificationStatus", pugpigNotificationStatus)));    }

    public void trackNotificationOpen(String pugpigCampaign){
        sendEvent("BoltNotificationOpen", "PushNotification", "pugpigCampaign",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigCampaign", pugpigCampaign)));
    }

    public void trackLaunchedWithURL(String deeplink) {
        sendEvent("BoltLaunchedWithURL", "App", "pugpigURL",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigURL", deeplink)));
    }

    /**
     * The value is put in after eventDimensions, so it replaces the default collection set that
     * eventDimensions always writes.
     */
    public void trackTimelineSetChosen(String source) {
        Map<String, String> eventDimensions = eventDimensions(null, null, null, null);
        eventDimensions.put("pugpigCollectionSet", source);

        sendEvent("BoltTimelineSetChosen", screenCategory(), eventDimensions);
    }

    public void trackVoucherRedemptionSuccess(String voucherCode) {
        sendEvent("BoltVoucherRedemptionSuccess", screenCategory(), "pugpigVoucherCode",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigVoucherCode", voucherCode)));
    }

    public void trackVoucherRedemptionFail(String voucherCode) {
        sendEvent("BoltVoucherRedemptionFail", screenCategory(), "pugpigVoucherCode",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigVoucherCode", voucherCode)));
    }

    public void trackTextResize(double textScale) {
        sendEvent("BoltTextResize", screenCategory(), "pugpigTextSize",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigTextSize", Double.toString(textScale))));
    }

    /**
     * The label names pugpigAppearance, a key that eventDimensions always fills from the current
     * night-mode setting.
     */
    public void trackDarkModeToggle() {
        sendEvent("BoltDarkModeToggle", screenCategory(), "pugpigAppearance",
                eventDimensions(null, null, null, null));
    }

    public void trackSpreadModeToggle(String spreadMode) {
        sendEvent("BoltSpreadModeToggle", screenCategory(), "pugpigSpreadMode",
                eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigSpreadMode", spreadMode)));
    }

    public void trackAppFirstOpen() {
        sendEvent("BoltAppFirstOpen", "App", eventDimensions(null, null, null, null));
    }

    public void trackAppUpdated() {
        sendEvent("BoltAppUpdated", "App", eventDimensions(null, null, null, null));
    }

    public void trackRenewStarted() {
        sendEvent("BoltRenewStarted", "Internal", eventDimensions(null, null, null, null));
    }

    public void trackRenewCompleted() {
        sendEvent("BoltRenewCompleted", "Internal", eventDimensions(null, null, null, null));
    }

    /**
     * status and error are joined without a separator before "Error:", so "401" and "denied"
     * become "401Error: denied".
     */
    public void trackRenewFailed(String status, String error) {
        sendEvent("BoltRenewFailed", "Internal", "pugpigError",
                eventDimensions(null, null, null,
                        AnalyticsParamsMap.of("pugpigError", String.format("%sError: %s", status, error))));
    }

    /**
     * Collapses detailed screen names into a category. Any name that contains /ArticleView, such
     * as "/Timeline/ArticleView/x", maps to "/ArticleView". The Onboarding and Account paths match
     * only as prefixes. Any other name is returned unchanged, and a null current screen gives "".
     */
    public String screenCategory() {
        if (currentScreen == null) {
            return "";
        }

        if (currentScreen.contains("/ArticleView")) {
            return "/ArticleView";
        }
        else if (currentScreen.startsWith("/Onboarding")) {
            return "/Onboarding";
        }
        else if (currentScreen.startsWith("/Account/AppStorePurchases")) {
            return "/Account/AppStorePurchases";
        }
        else if (currentScreen.startsWith("/Account/Subscribe")) {
            return "/Account/Subscribe";
        }
        else {
            return currentScreen;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    static Map<String, String> dimensionsFromJSONObject(JSONObject jsonObject) {
        Map<String, String> dimensions = new HashMap<>();

        if (jsonObject != null)
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
            String key = iterator.next();
            String value = jsonObject.optString(key);
            if (!TextUtils.isEmpty(value)) {
                dimensions.put(key, value);
            }
        }

        return dimensions;
    }

    /**
     * Passes null for both times, so the result has no elapsed or total seconds.
     */
    private Map<String, String> mediaDimensions(MediaItem mediaItem) {
        return mediaDimensions(mediaItem, null, null);
    }

    /**
     * Starts from the story dimensions of the media item's story, when it has one, then adds the
     * timing keys and the track title. The title is put last and overrides a context key of the
     * same name.
     */
    private Map<String, String> mediaDimensions(MediaItem mediaItem, Long startTime, Long duration) {
        Story story = MediaItemExtKt.getStory(mediaItem);
        Map<String, String> params = eventDimensions(null, story, story != null ? story.indexInTimeline : null, null);

        Map<String, String> result = new HashMap<>(params);

        if (duration != null) {
            Long foundDuration = MediaItemExtKt.getDuration(mediaItem);
            // A missing stored duration means unknown. The fallback converts milliseconds to rounded
            // seconds, so 90500 ms becomes 91.
            if (foundDuration == null) {
                foundDuration = Math.round(duration / 1000d);
            }

            // A negative stored or computed duration is sent as "NaN" instead of a number; for
            // example, -1 gives "NaN".
            result.put("pugpigAudioTotalSeconds", foundDuration >= 0 ? String.valueOf(foundDuration) : "NaN");
        }

        if (startTime != null) {
            long time = startTime;
            // An unset time counts as 0. Otherwise milliseconds are rounded to seconds, so 14600
            // becomes 15 and 14400 becomes 14.
            long timeInSeconds = TimeUtils.isUnset(time) ? 0 : Math.round(time / 1000d);
            result.put("pugpigAudioElapsedSeconds", String.valueOf(timeInSeconds));
        }

        String title = MediaItemExtKt.getTitle(mediaItem);
        result.put("pugpigTrackName", title);

        return result;
    }

    /**
     * Short form with no catalog item and no tab or filter group.
     */
    private Map<String, String> eventDimensions(String feedId, Story story, Integer indexInTimeline, Map<String, String> contextParams) {
        return eventDimensions(null, feedId, story, indexInTimeline, contextParams, null, null);
    }

    /**
     * Builds a new map for each call. User dimensions go in first and context parameters next,
     * then fixed device and account keys overwrite any same-named context keys. The feed id
     * resolves from the argument, then the story, then the catalog item, and a missing catalog
     * item is fetched synchronously by that id. Story fields come last and override anything
     * earlier.
     */
    private Map<String, String> eventDimensions(FeedReference catalogItem, String feedId, Story story, Integer indexInTimeline, Map<String, String> contextParams, String tabGroup, String filterGroup) {
        Map<String, String> params = new HashMap<>(userAnalyticsDimensions);

        if (contextParams != null) {
            params.putAll(contextParams);
        }

        // Uses the first timeline set returned by the stream, or "Default" when there are none.
        String defaultCollectionSet = App.getTimelineSets().stream().findFirst().orElse("Default");
        params.put("pugpigCollectionSet", defaultCollectionSet);

        params.put("pugpigOrientation", App.getDevice().getOrientationState().toString());

        params.put("pugpigAppearance", stringFromNightMode(App.userDarkmodeSetting()));

        params.put("pugpigConnectivity", App.getDevice().getConnectivityState().toString());

        params.put("pugpigSubscriberStatus", App.getAuth().subscriberStatus().name());

        // Sends "YES" only when the user info value is exactly the string "true". Anything else,
        // including a missing key, gives "NO".
        params.put("pugpigHasSingleIssuePurchases", stringFromBoolean("true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/googleplay_has_single_purchases"))));

        params.put("pugpigNotificationsAllowedStatus", App.getActiveNotificationState());

        if (feedId == null && story != null) {
            feedId = story.getFeedId();
        }

        if (feedId == null && catalogItem != null) {
            feedId = catalogItem.identifier;
        }

        // The synchronous catalog lookup may return null. Only pugpigEditionID is then set, and
        // only when the id is non-empty.
        if (catalogItem == null && feedId != null) {
            catalogItem = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        }

        if (catalogItem != null) {
            params.put("pugpigEditionName", catalogItem.title);
            // catalogItem.cost is also read below to choose the story cost, so with a story
            // present it must not be null.
            params.put("pugpigEditionCost", catalogItem.cost);
            params.put("pugpigEditionID", feedId);
            params.put("pugpigCollectionType", catalogItem.collectionType);
        }
        else if (!TextUtils.isEmpty(feedId)) {
            params.put("pugpigEditionID", feedId);
        }

        if (!TextUtils.isEmpty(tabGroup)) {
            params.put("pugpigTabGroup", tabGroup);
        }

        if (!TextUtils.isEmpty(filterGroup)) {
            params.put("pugpigFilterGroup", filterGroup);
        }

        if (story != null) {
            params.put("pugpigPageType", story.getType());

            // When no index is given, the story's own index is used. The index may still be null,
            // in which case no page number is set.
            if (indexInTimeline == null) {
                indexInTimeline = story.indexInTimeline;
            }
            if (indexInTimeline != null) {
                // Converts the zero-based index to a one-based page number, so 0 becomes "1".
                params.put("pugpigPageNumber", Integer.valueOf(indexInTimeline + 1).toString());
            }
            params.put("pugpigPageName", safeString(story.getTitle()));
            params.put("pugpigSection", safeString(story.getSection()));
            params.put("pugpigAuthor", safeString(story.getAuthor()));
            params.put("pugpigID", safeString(story.getId()));
            params.put("pugpigURL", safeString(story.getAbsoluteUrl()));

            // A protected story is Paid. Otherwise it is Sample when the catalog cost equals
            // "sample" in any letter case, and Free in all other cases, including when there is no
            // catalog item.
            Cost storyCost =
                    story.isProtected() ? Cost.Paid
                            : catalogItem != null && catalogItem.cost.equalsIgnoreCase("sample") ? Cost.Sample
                            : Cost.Free;

            params.put("pugpigStoryCost", storyCost.name());

            // Story categories whose scheme has the custom_analytics prefix are added under the
            // scheme itself, replacing a user dimension with the same key.
            for (Category category : story.getCategories()) {
                if (category.scheme.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    params.put(category.scheme, safeString(category.term));
                }
            }
        }

        return params;
    }

    /**
     * Returns a String unchanged, turns any other object into its toString text, and turns null
     * into "", so story fields never put null into the map.
     */
    private static String safeString(Object string) {
        if (string instanceof String) {
            return (String)string;
        }
        else if (string != null) {
            return string.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Follow-system reports the live app appearance as "System-Dark" or "System-Light".
     * MODE_NIGHT_YES gives "Dark", and every other mode, including MODE_NIGHT_NO, gives "Light".
     */
    private static String stringFromNightMode(int nightMode) {
        switch (nightMode) {
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                return "System-" + (AppUtils.isAppInDarkmode() ? "Dark" : "Light");
            }
            case AppCompatDelegate.MODE_NIGHT_YES -> {
                return "Dark";
            }
            default -> {
                return "Light";
            }
        }    }

    /**
     * The YES/NO strings are the boolean form used in every event value.
     */
    private static String stringFromBoolean(boolean value) {
        return value ? "YES" : "NO";
    }
    
    /**
     * Pushes the flag to every provider on every call, even when it has not changed. Writes it to
     * UserDefaults only on a change. User info and the token are not resent when tracking is
     * turned back on.
     */
    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = this.enabled != enabled;

        this.enabled = enabled;
        
        for (AnalyticsProvider provider : providers) {
            provider.setEnabled(enabled);
        }

        if (changed) {
            UserDefaults userDefaults = new UserDefaults();
            
            userDefaults.setBool(enabled, ANALYTICS_TRACKING_ENABLED);
            userDefaults.synchronize();
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }

}
