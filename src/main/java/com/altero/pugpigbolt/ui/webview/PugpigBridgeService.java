/*
 * Connects a WebView's page JavaScript to the app in two directions. The static post methods build
 * a guarded pugpigUpdate(...) call and run it in the WebView, pushing changes into the page. The
 * instance methods marked @JavascriptInterface are what the page calls in; they read or change app
 * state through the App singletons (auth, edition library, catalog feed, key-value store, consent
 * provider, analytics). Most results go back to the page as JSON text or as a JSON-quoted string.
 * Methods that start activities or navigate hop to the main thread first, because WebView runs
 * interface methods on its own background thread.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is meant to be added to a WebView as its JavaScript interface; rawBaseUrl and
 * providerAction are public or protected non-final methods that a subclass can override to give
 * platform values.
 */
public class PugpigBridgeService {

    /**
     * Script names for postUpdate that tell the page which data changed; the first two match the
     * names of the methods the page can call back to fetch fresh values.
     */
    public static final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    public static final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";
    public static final String SCRIPT_STORIES_SAVED = "savedStories";
    public static final String SCRIPT_STORIES_READ = "readStories";
    public static final String SCRIPT_TIMELINES = "timelines";

    /**
     * One share helper is kept per bridge and used by both shareStory and addToCalendar.
     */
    private final ShareStory shareHelper = new ShareStory();

    //region POST

    public static String getUpdateScriptFor(@NonNull final String scriptname, String... params) {

        // The guard makes the script do nothing on pages that never defined pugpigUpdate, so
        // updates can be posted before or without page support.
        StringBuilder builder = new StringBuilder("if(window.pugpigUpdate !== undefined) { ");

        // scriptname goes inside single quotes unchanged, so it must not contain a quote
        // character.
        builder.append("pugpigUpdate('")
                .append(scriptname)
                .append("'");

        // Each param is inserted verbatim as a JavaScript expression, so callers must pass valid
        // literals such as JSON text. For example, ("storeGet", "{\"key\":\"a\"}") gives
        // if(window.pugpigUpdate !== undefined) { pugpigUpdate('storeGet', {"key":"a"}) }.
        for(String param : params) {
            builder.append(", ")
                   .append(param);
        }

        builder.append(") }");

        return builder.toString();
    }

    /**
     * A null webview is ignored. The evaluation result is thrown away because no callback is
     * passed.
     */
    public static void postUpdate(final WebView webview, @NonNull final String scriptname, String... params) {
        if(webview != null) {
            webview.evaluateJavascript(getUpdateScriptFor(scriptname, params), null);
        }
    }

    /**
     * Asks the page to re-read one key-value store entry by sending {"key": key} under the
     * storeGet name. A null or empty key sends nothing.
     */
    public static void postKeystoreUpdate(final WebView webview, final String key) {
        if(webview != null && !TextUtils.isEmpty(key)) {
            JSONObject params = new JSONObject();
            JSONUtils.put(params, "key", key);

            postUpdate(webview, "storeGet", params.toString());
        }
    }

    //endregion

    //region authorisation

    @JavascriptInterface
    public String authorisationStatus() {
        // Builds a snapshot of access state for the page: active or inactive, the subscription
        // message, purchase and upgrade eligibility, and the active store.
        Auth auth = App.getAuth();

        JSONObject authObject = new JSONObject();
        JSONUtils.put(authObject, "state", auth.hasAccess() ? "active" : "inactive");
        JSONUtils.put(authObject, "message", auth.subscriptionMessage());
        JSONUtils.put(authObject, "eligibleForStorePurchase", auth.isEligibleForStoreSubscriptionPurchase());
        JSONUtils.put(authObject, "eligibleForSubscriptionUpgrade", auth.isSubscriptionUpgradeAvailable());
        JSONUtils.put(authObject, "store", auth.activeStoreName());

        Map<String, String> custom = new HashMap<>();

        // Only userInfo entries whose key starts with Auth.CustomAttributeScheme are passed on
        // under "userInfo". userInfo() below exposes the whole map instead.
        Map<String, String> userInfo = auth.userInfo();
        for(String key : userInfo.keySet()) {
            if(key.startsWith(Auth.CustomAttributeScheme)) {
                custom.put(key, userInfo.get(key));
            }
        }

        JSONUtils.put(authObject, "userInfo", new JSONObject(custom));

        return authObject.toString();
    }

    @JavascriptInterface
    public String issueAuthorisationStatus(String feedIds) {
        // Expects a JSON array of feed id strings. Each id maps to its own authorised flag, e.g.
        // ["a","b"] gives {"a":true,"b":false}. A repeated id keeps only its last answer.
        JSONArray array = JSONUtils.parseArray(feedIds);
        JSONObject response = new JSONObject();

        for(int i = 0; i < array.length(); i++) {
            String feedId = array.optString(i);

            try {
                // A JSONException here only drops that one entry, and the loop goes on with the
                // other ids.
                response.put(feedId, App.getAuth().isAuthorisedForFeed(feedId));
            } catch (JSONException ignored) {}
        }

        return response.toString();
    }

    @JavascriptInterface
    public String userInfo() {
        return new JSONObject(App.getAuth().userInfo()).toString();
    }

    //endregion

    //region Analytics

    @JavascriptInterface
    public void trackAnalyticsEvent(final String data) {
        // The raw JSON string is handed straight to analytics; the three null arguments leave the
        // other event fields unset.
        App.getAnalytics().trackSendJSONAnalyticsEvent(data, null, null, null);
    }

    //endregion

    //region App

    @JavascriptInterface
    public void logInfo(String info) {
        // Null or empty messages are not logged.
        if (!TextUtils.isEmpty(info)) {
            App.getLog().i(info);
        }
    }

    @JavascriptInterface
    public String webviewInfo() {
        // Gathers in one object what baseUrl() and localeInfo() return separately, plus the
        // timeline set names and a debug-logging flag.
        try {
            JSONObject response = new JSONObject();
            // In this class rawBaseUrl() is null, and org.json drops a key whose value is null, so
            // "baseUrl" only appears when a subclass supplies a URL.
            response.put("baseUrl", rawBaseUrl());

            JSONObject localeInfo = new JSONObject();
            localeInfo.put("locale", BoltBundle.activeBundle.localeTag);
            localeInfo.put("direction", LayoutDirectionUtils.directionString());

            response.put("localeInfo", localeInfo);

            JSONArray timelineSets = new JSONArray();
            for (String set : App.getTimelineSets()) {
                timelineSets.put(set);
            }
            response.put("collectionSets", timelineSets);

            //logging

            response.put("debugLogs", AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG));

            return response.toString();
        } catch (JSONException e) {
            // If building the object fails, the page gets an empty string rather than JSON.
            return "";
        }
    }

    /**
     * Platform-specific baseUrl
     * @return absent url if not available on this platform
     */
    public String rawBaseUrl() {
        // Returns null here; baseUrl() and webviewInfo() both read the URL through this method.
        return null;
    }

    @JavascriptInterface
    public String baseUrl() {
        String url = rawBaseUrl();

        // A missing URL reaches JavaScript as null. Otherwise quote() turns it into a JSON string
        // literal, escapes included.
        if(url == null) {
            return null;
        } else {
            return JSONObject.quote(url);
        }
    }

    @JavascriptInterface
    public String localeInfo() {
        try {
            JSONObject response = new JSONObject();
            // Same locale tag and layout direction as the localeInfo part of webviewInfo().
            response.put("locale", BoltBundle.activeBundle.localeTag);
            response.put("direction", LayoutDirectionUtils.directionString());

            return response.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @JavascriptInterface
    public String localizableString(String payload) {
        // The payload is {"stringId": ..., "params": [...]}. On a formatting failure result stays
        // "", so the page always gets a quoted string.
        String result = "";

        try {
            JSONObject json = JSONUtils.parse(payload);
            String stringId = json.optString("stringId");
            List<String> params = JSONUtils.getStringArrayList(json.optJSONArray("params"));

            // Convert List<String> to Object[]
            Object[] objects = params.toArray();
            // The params are passed as positional format arguments in their array order.
            result = StringUtils.getNamedLocalisableString(stringId, objects);

        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableQuantityString(String payload) {
        String result = "";

        try {
            JSONObject json = JSONUtils.parse(payload);
            String stringId = json.optString("stringId");
            // Params are read as plain objects rather than strings, which keeps numeric counts
            // available for quantity selection.
            List<Object> params = JSONUtils.getObjectArrayList(json.optJSONArray("params"));

            Object[] objects = params.toArray();
            result = StringUtils.getLocalisableQuantityString(stringId, objects);

        } catch (NumberFormatException | IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableRelativeTimeString(String payload) {
        String result = "";

        try {
            JSONObject json = JSONUtils.parse(payload);
            String stringId = json.optString("stringId");
            String datetime = json.optString("datetime");
            // "datetime" is parsed as an ISO 8601 timestamp before the relative phrase is built.
            Date parsedDatetime = DateUtils.parseISO8601DateTime(datetime);
            List<String> params = JSONUtils.getStringArrayList(json.optJSONArray("params"));

            // get relative date string and pop in first position of the params array; time in the
            // language is the first substitution argument.
            String relativeTime = DateUtils.relativeTimeString(parsedDatetime);
            // After this insert the user params shift one place, e.g. ["5"] becomes [relative
            // phrase, "5"], so the string's second argument is the first param from the page.
            params.add(0, relativeTime);

            // Convert List<String> to Object[]
            Object[] objects = params.toArray();
            result = StringUtils.getNamedLocalisableString(stringId, objects);

        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @Nullable
    private static Integer dateFormatStyle(@NonNull String style) {
        return switch (style) {
            case "full" -> java.text.DateFormat.FULL;
            case "long" -> java.text.DateFormat.LONG;
            case "medium" -> java.text.DateFormat.MEDIUM;
            case "short" -> java.text.DateFormat.SHORT;
            default -> null;
        };
    }

    @JavascriptInterface
    public String localizableDateTimeString(String payload) {
        String result = "";

        try {
            JSONObject json = JSONUtils.parse(payload);
            String stringId = json.optString("stringId");
            String datetimeString = json.optString("datetime");
            Date datetime = DateUtils.parseISO8601DateTime(datetimeString);

            // Each {{placeholder}} in the named string is passed to this lambda, and whatever it
            // returns replaces it. A placeholder it cannot read is returned wrapped in braces, so
            // it shows unchanged.
            result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, placeholder -> {
                // The limit of 3 keeps any further dots in the last part.
                // "datetime.medium.short.x" gives a third part "short.x", which is not a style, so
                // that placeholder is left as it is.
                String[] placeholderParts = placeholder.split("\\.", 3);

                if (placeholderParts.length < 2) {
                    return "{{" + placeholder + "}}";
                }

                Integer dateFormatStyle = dateFormatStyle(placeholderParts[1]);
                if (dateFormatStyle == null) {
                    return "{{" + placeholder + "}}";
                }

                final java.text.DateFormat dateFormat;
                switch (placeholderParts[0]) {
                    // "date.short" formats only the date, in SHORT style. "date.short.extra" has
                    // three parts and is left unchanged.
                    case "date":
                        if (placeholderParts.length != 2) {
                            return "{{" + placeholder + "}}";
                        }
                        // Formatting uses the active bundle's preferred locale, not the device
                        // default.
                        dateFormat = java.text.DateFormat.getDateInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale);
                        break;
                    case "time":
                        if (placeholderParts.length != 2) {
                            return "{{" + placeholder + "}}";
                        }
                        dateFormat = java.text.DateFormat.getTimeInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale);
                        break;
                    // Needs exactly two styles, date first and then time. "datetime.long.short"
                    // gives a LONG date with a SHORT time.
                    case "datetime":
                        if (placeholderParts.length != 3) {
                            return "{{" + placeholder + "}}";
                        }
                        Integer timeFormatStyle = dateFormatStyle(placeholderParts[2]);
                        if (timeFormatStyle == null) {
                            return "{{" + placeholder + "}}";
                        }
                        dateFormat = java.text.DateFormat.getDateTimeInstance(dateFormatStyle, timeFormatStyle, BoltBundle.activeBundle.preferredLocale);
                        break;
                    default:
                        return "{{" + placeholder + "}}";
                }

                return dateFormat.format(datetime);
            });

        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String payload) {
        String result = "";

        // Price text is only built when a store is enabled and has active subscriptions; otherwise
        // the page gets a quoted empty string.
        if (App.getAuth() == null
                || !App.getAuth().isStoreEnabled()
                || !App.getAuth().hasActiveStoreSubscriptions()
        ) {
            return JSONObject.quote(result);
        }

        try {
            JSONObject json = JSONUtils.parse(payload);
            String stringId = json.optString("stringId");

            // Placeholders are filled from the product pricing map that auth provides.
            result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, App.getAuth().productPricingSubstitutions());

        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    //endregion

    //region Navigation

    /**
     * Navigates to the specified edition`s timeline or story group.
     * This may opt to open a new {@link TabContainerActivity}.
     * @param editionPayload edition creation parameters
     */
    @JavascriptInterface
    public void openEdition(String editionPayload) {
        // Payload keys: editionId (required), autoDownload (default true), skipTimeline (default
        // false) and partition (optional).
        JSONObject json = JSONUtils.parse(editionPayload);

        String editionId = json.optString("editionId");
        boolean shouldDownload = json.optBoolean("autoDownload", true);
        boolean shouldSkipTimeline = json.optBoolean("skipTimeline", false);
        String partition = json.optString("partition");

        // Nothing happens unless there is an edition id and an activity in the foreground; the
        // activity is captured now for later use on the main thread.
        if (!TextUtils.isEmpty(editionId)) {
            final Activity activity = App.foregroundActivity();

            if (activity != null) {
                if (shouldDownload) {
                    App.getEditionLibrary().download(editionId, DownloadMethod.User);
                }

                if (shouldSkipTimeline) {
                    // Fetch the collection StoryGroup immediately and navigate to the first, or specific, StoryGroup without timeline.

                    final NavGraphDirections.ActionGlobalContentGroup directions = NavGraphDirections.actionGlobalContentGroup();
                    directions.setSourceScreen("/Timeline");
                    directions.setFeedId(editionId);

                    // This lookup blocks the bridge thread, not the UI thread, until the catalog
                    // answers.
                    FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);

                    if (feedReference != null) {
                        // userState may be null for an edition the user has never opened.
                        EditionLibrary.EditionUserState userState = App.getEditionLibrary().getEditionUserState().get(editionId);

                        // The story list is fetched with a Timeout(2L), and the story is chosen on
                        // the main thread so that navigation happens there.
                        StoriesFeed.fetch(feedReference, new Timeout(2L), feed -> App.runOnMainThread(() -> {
                            List<Story> stories = feed.getArticles();
                            String userStateStoryURL = userState != null ? userState.getStoryURL() : null;

                            // Used only when the saved user state has a story URL, which means
                            // userState is not null here. It matches that exact absolute URL, and
                            // the partition too unless the saved partition is empty.
                            Predicate<Story> partitionStoryFilter = s -> !TextUtils.isEmpty(s.getAbsoluteUrl())
                                                                            && userStateStoryURL.equals(s.getAbsoluteUrl())
                                                                            && (TextUtils.isEmpty(userState.getPartition()) || userState.getPartition().equals(s.getPartition()));

                            // The saved partition wins over the payload's partition whenever a
                            // user state exists, even if the saved one is empty.
                            String partitionId = userState != null ? userState.getPartition() : partition;
                            // With no saved story URL, it takes the first story that has a URL
                            // and, if a partition is set, is in that partition.
                            Predicate<Story> storyFilter = !TextUtils.isEmpty(userStateStoryURL) ? partitionStoryFilter
                                                                                                          : s -> !TextUtils.isEmpty(s.getUrl())
                                                                                                                 && (TextUtils.isEmpty(partitionId) || partitionId.equals(s.getPartition()));

                            Optional<Story> optionalStory = stories.stream()
                                                                   .filter(storyFilter)
                                                                   .findFirst();

                            // Fallback: if no story matched, it uses the first story that has a
                            // URL at all. If there are none, json stays unset.
                            if (optionalStory.isEmpty()) {
                                optionalStory = stories.stream()
                                                       .filter(s -> !TextUtils.isEmpty(s.getUrl()))
                                                       .findFirst();
                            }

                            if (optionalStory.isPresent()) {
                                directions.setJson(optionalStory.get().jsonAugmentedStory.toString());
                            }

                            directions.setFeedId(editionId);
                            directions.setRetainCarouselState(true);

                            // Navigation only happens when the captured activity is a
                            // TabContainerActivity; otherwise the fetched result is dropped.
                            if (activity instanceof TabContainerActivity) {
                                ((TabContainerActivity) activity).navigate(directions);
                            }
                        }));
                    } else {
                        // Navigate to feed with existent parameters
                        App.runOnMainThread(() -> {
                            if (activity instanceof TabContainerActivity) {
                                ((TabContainerActivity) activity).navigate(directions);
                            }
                        });
                    }
                } else {
                    App.runOnMainThread(() -> {
                        Intent intent = new Intent(activity, TabContainerActivity.class);
                        Uri uri = new Uri.Builder().scheme("https")
                                .authority(App.getLiveDomain())
                                .path(String.format("/d/id-%s", editionId)).build();

                        intent.setData(uri);
                        intent.putExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL", true);
                        activity.startActivity(intent);
                    });
                }

                // Runs right away on the bridge thread, so the last-read date is updated before
                // any of the navigation posted above has run.
                App.getEditionLibrary().updateLastReadDate(editionId);
            }
        }
    }

    @JavascriptInterface
    public void openBrowser(String payload) {
        // The payload is a JSON string literal; it is turned back into the plain URL before
        // parsing.
        String url = JSONUtils.unstringifyRawString(payload);

        if (!TextUtils.isEmpty(url)) {
            UriUtils.launchCustomTabActivityUri(App.topmostActivity(), Uri.parse(url));
        }
    }

    //endregion

    //region Downloads

    @JavascriptInterface
    public void deleteEdition(String editionPayload) {
        JSONObject json = JSONUtils.parse(editionPayload);
        String editionId = json.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) {
            // Each of the three download methods reads editionId the same way and ignores an empty
            // id.
            App.getEditionLibrary().undownload(editionId);
        }
    }

    @JavascriptInterface
    public void startEditionDownload(String editionPayload) {
        JSONObject json = JSONUtils.parse(editionPayload);
        String editionId = json.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().download(editionId, DownloadMethod.User);
        }
    }

    @JavascriptInterface
    public void cancelEditionDownload(String editionPayload) {
        JSONObject json = JSONUtils.parse(editionPayload);
        String editionId = json.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().cancelEditionDownload(editionId);
        }
    }

    //endregion

    //region Timeline

    @JavascriptInterface
    public String timeline(String payload) {

        JSONObject json = JSONUtils.parse(payload);

        // Answers with the edition's catalog entry and download progress; an empty string means an
        // empty id, an unknown edition or a JSON failure.
        String editionId = json.optString("editionId");

        if(!TextUtils.isEmpty(editionId)) {
            FeedReference ref = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);

            if(ref != null) {
                try {
                    JSONObject response = new JSONObject();

                    response.put("ref", ref.rawEntry);

                    EditionLibrary.DownloadProgress progress = App.getEditionLibrary().progress(editionId);
                    response.put("progress", progress.getProgress());
                    // The state is only "downloading" or "idle"; finished and failed downloads
                    // both report idle.
                    response.put("state", progress.isDownloading() ? "downloading" : "idle");

                    String downloadError = progress.getDownloadError();
                    if(!TextUtils.isEmpty(downloadError)) {
                        // return a user facing message when offline
                        if(!App.getDevice().isConnected()) {
                            downloadError = StringUtils.getLocalisableString(R.string.not_online_message);
                        }
                        response.put("downloadError", downloadError);
                    }

                    return response.toString();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        return "";
    }

    @JavascriptInterface
    public String rewriteURLUsingExternalDomainSettings(String payload) {

        try {
            // The payload is unstringified, the config query parameters are added, and the result
            // is quoted again for JavaScript.
            String finalizedUrlString = WebViewHelper.injectConfigQueryParamsForUrl(JSONUtils.unstringifyRawString(payload));
            return JSONObject.quote(finalizedUrlString);
        } catch (Exception e) {
            // If anything throws, the page gets back the payload it sent, quoted as it arrived.
            return JSONObject.quote(payload);
        }
    }

    @JavascriptInterface
    public void shareStory(String data) {
        if(data != null) {
            // data is a story JSON string; a null value is ignored.
            shareHelper.shareItem(new Story(data));
        }
    }

    @JavascriptInterface
    public void addToCalendar(String data) {
        if(data != null) {
            shareHelper.addToCalendar(new Story(data));
        }
    }

    @JavascriptInterface
    public String savedStories() {
        // The list string is put in verbatim, so the result is only valid JSON if StoryManager
        // returns JSON array text. The key matches SCRIPT_STORIES_SAVED.
        return "{\"savedStories\": " + StoryManager.getSavedStoriesForTimelineBridge() + "}";
    }

    @JavascriptInterface
    public String readStories() {
        // Same wrapping as savedStories(), under the key that matches SCRIPT_STORIES_READ.
        return "{\"readStories\": " + StoryManager.getReadArrayString() + "}";
    }

    @JavascriptInterface
    public void setSaved(String data) {
        if(data != null) {
            // Expects {"story": {...}, "saved": bool}; a payload without a story object does
            // nothing, with no haptic feedback.
            JSONObject params = JSONUtils.parse(data);

            JSONObject storyObject = params.optJSONObject("story");
            if(storyObject != null) {
                Story story = new Story(storyObject);

                // With no "saved" flag the story's current state is kept, so an already saved
                // story is added again and an unsaved one is removed again.
                boolean saved = params.optBoolean("saved", StoryManager.isSaved(story));

                if(saved) {
                    StoryManager.addToSaved(story, null);
                } else {
                    StoryManager.removeFromSaved(story, null);
                }

                // The haptic feedback runs whether the story was saved or removed.
                AppUtils.vibrate();
            }
        }
    }

    @JavascriptInterface
    public String storeGet(String payload) {
        String keyPath = JSONUtils.unstringifyRawString(payload);
        String result;
        // An empty key returns Java null, which reaches JavaScript as null rather than a string.
        if (TextUtils.isEmpty(keyPath)) {
            result = null;
        } else {
            result = App.INSTANCE.kvStore.get(keyPath);
            result = JSONObject.quote(result);
        }

        return result;
    }

    @JavascriptInterface
    public void storeSet(String payload) {
        JSONObject json = JSONUtils.parse(payload);
        String keyPath = json.optString("key");
        Object value = json.opt("value");
        // Only string values are stored. Numbers, booleans, objects and a missing value all become
        // null, e.g. {"key":"a","value":5} sets "a" to null.
        String stringValue = value instanceof String ? (String) value : null;
        App.INSTANCE.kvStore.set(keyPath, stringValue);
    }

    @JavascriptInterface
    public String getConsentData(String payload) {
        String data = "";

        // With no consent provider the page gets a quoted empty string.
        if (App.INSTANCE.consentProvider != null) {
            String vendorToKeyPath = JSONUtils.unstringifyRawString(payload);
            data = App.INSTANCE.consentProvider.getConsentData(vendorToKeyPath);
        }

        return JSONObject.quote(data);
    }

    @JavascriptInterface
    public String getConsentStatus() {
        // A missing provider is reported as the no_provider status instead of failing.
        ConsentProvider.Status status = App.INSTANCE.consentProvider == null ? ConsentProvider.Status.no_provider : App.INSTANCE.consentProvider.getConsentStatus();

        return JSONObject.quote(status.toString());
    }

    @JavascriptInterface
    public String pushUserIdentifier() {
        String identifier = App.getAnalytics().pushDispatcher.getPushUserIdentifier();

        // A missing push identifier is sent as an empty quoted string, so the page always gets a
        // string.
        if (identifier == null) {
            identifier = "";
        }

        return JSONObject.quote(identifier);
    }

    /**
     * The method is used to handle arbitrary JSON object
     *
     * @param json an object that is used to define the parameters of the action to perform.
     * @return Should return `true` in cases where the action is
     * recognized, `false` if it’s not.
     */
    @JavascriptInterface
    public boolean providerAction(String json) {
        // The version callable from JavaScript returns false for every input. The WebView overload
        // below has no @JavascriptInterface annotation, so the page cannot call it.
        return false;
    }

    protected boolean providerAction(WebView webView, String json) {
        // Reads providerName, parameters and callbackName and passes them to analytics together
        // with the WebView, which the callback can be run against.
        JSONObject params = JSONUtils.parse(json);

        String action = params.optString("providerName");
        JSONObject parameters = params.optJSONObject("parameters");
        String callbackName = params.optString("callbackName");

        return App.getAnalytics().runScriptAction(action, parameters, webView, callbackName);
    }

    //endregion

    //region Misc

    @JavascriptInterface
    public void vibrate() {
        AppUtils.vibrate();
    }

    //endregion

    //region Audio

    @JavascriptInterface
    public void openAudioPlayer() {
    }

    @JavascriptInterface
    public void playAudio(String audio) {
    }

    //endregion

    //region Gallery

    @JavascriptInterface
    public void openImageGallery(String galleryJson) {
        // Nothing opens when no activity is in the foreground.
        final Activity activity = App.foregroundActivity();

        if (activity != null) {
            // The gallery fragment has to start on the UI thread, since this method runs on the
            // bridge thread.
            activity.runOnUiThread(() -> ImageGalleryFragment.start(activity, galleryJson, null));
        }
    }

    //endregion
}
