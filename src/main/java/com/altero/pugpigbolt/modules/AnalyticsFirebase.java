/*
 * Sends analytics events, screen views and user properties to Firebase Analytics, and turns
 * Firebase push messages into local notifications. Each event or screen call first builds a string
 * map of parameters, then fills it from the caller's dimensions through addDimensions, which also
 * sends changed user-level values as user properties. The map then becomes a Bundle, with four
 * duration keys stored as doubles. Keys are rewritten by escapedKey and values are trimmed by
 * escapedValue, using limits that the constructor sets from the GA360 flag.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsFirebase extends AnalyticsProvider implements Push {

    private static final int MAX_EVENTNAME_LENGTH = 40;
    private static final int MAX_PARAMKEY_LENGTH = 40;
    private static final int MAX_USERKEY_LENGTH = 24;
    /**
     * Static, yet set in every constructor call, so the most recently built instance sets the
     * limits for all instances: 100 parameters and 500-character values with GA360, otherwise 25
     * and 100.
     */
    private static int MAX_PARAM_COUNT;
    private static int MAX_VALUE_LENGTH;

    private static final String ScreenNameOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_name";
    private static final String ScreenClassOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_class";

    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Events named here have their label escaped with truncateFront set, so escapedValue uses
     * StringUtils.suffix instead of prefix for them.
     */
    private final Set<String> audioEvents = new HashSet<>(Arrays.asList(
            "BoltAudioPlay", "BoltAudioStartedPlaying", "BoltAudioPause",
            "BoltAudioClear", "BoltAudioSkipBack", "BoltAudioSkipForward",
            "BoltAudioOfflineToggle", "BoltAudioTrackComplete", "BoltAudioSeekForward15",
            "BoltAudioSeekBack15", "BoltAudioAddToQueue"));

    /**
     * Last values sent as user properties for the three user-level dimensions; addDimensions
     * compares against them so setUserProperty is only called when a value changes.
     */
    private String cachedHasSingleIssuePurchases;
    private String cachedSubscriberStatus;
    private String cachedNotificationStatus;

    public AnalyticsFirebase(@NonNull BoltConfig.FirebaseConfig firebaseConfig, boolean isAggregate) {
        super(firebaseConfig, isAggregate);

        MAX_PARAM_COUNT = firebaseConfig.GA360 ? 100 : 25;
        MAX_VALUE_LENGTH = firebaseConfig.GA360 ? 500 : 100;

        firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    @Override
    public void sendEvent(@NonNull String name,
                          @NonNull String category,
                          @Nullable String labelKey,
                          @NonNull Map<String, String> dimensions) {

        // KGLabel and category are added before the dimensions, so they use up MAX_PARAM_COUNT
        // slots first: with a limit of 25 and both present, at most 23 dimension entries fit.
        Map<String, String> attributes = new HashMap<>();
        if (labelKey != null && !TextUtils.isEmpty(dimensions.get(labelKey))) {
            attributes.put("KGLabel", escapedValue(dimensions.get(labelKey), audioEvents.contains(name)));
        }
        if (!TextUtils.isEmpty(category)) {
            attributes.put("category", escapedValue(category, false));
        }
        addDimensions(attributes, dimensions);

        Bundle bundle = buildEventBundle(attributes);
        // The event name goes through the same key escaping as the parameters, capped at 40
        // characters.
        firebaseAnalytics.logEvent(escapedKey(name, MAX_EVENTNAME_LENGTH), bundle);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {

        Map<String, String> screenParams = new HashMap<>();

        String screenNameOverride = null;
        String screenClassOverride = null;

        // Article screens may carry screen name and class overrides in their dimensions
        if (screenName.startsWith("/Timeline/ArticleView/") ||
                screenName.startsWith("/SavedTimeline/ArticleView/") ||
                screenName.startsWith("/Deeplink/ArticleView/")) {
            screenNameOverride = dimensions.get(ScreenNameOverrideDimension);
            screenClassOverride = dimensions.get(ScreenClassOverrideDimension);
        }

        // An override wins when present; otherwise screenName is used, and it also serves as the
        // screen class when there is no class override, so "/Home" logs both name and class as
        // "/Home".
        String screenNameVal = escapedValue((screenNameOverride != null ? screenNameOverride : screenName), false);

        screenParams.put(FirebaseAnalytics.Param.SCREEN_NAME, screenNameVal);
        screenParams.put(FirebaseAnalytics.Param.SCREEN_CLASS, ((screenClassOverride != null) ? escapedValue(screenClassOverride, false) : screenNameVal));

        // Screen name and class take the first two parameter slots, and the dimensions fill the
        // rest up to MAX_PARAM_COUNT.
        addDimensions(screenParams, dimensions);

        Bundle bundle = buildEventBundle(screenParams);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public String getPushIdentifier() {
        // Both push identifiers return the same FCM token field kept by
        // AppFirebaseMessagingService.
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public String getPushUserIdentifier() {
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage remoteMessage, String pushPayloadKey) {
        return remoteMessage.getData().get(pushPayloadKey);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The data payload is read after the notification block, so a data title or body replaces
        // the notification one; nothing is shown unless some body is found.
        String title = null;
        String body = null;
        String deeplinkString = null;
        String campaign = null;

        App.getLog().i("KGFirebaseMessagingService: From: %s", message.getFrom());

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Map<String, String> payload = message.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", payload);

            if (payload.get("title") != null) {
                title = payload.get("title");
            }
            if (payload.get("body") != null) {
                body = payload.get("body");
            }
            // deepLink and PPCampaign are only taken from the data payload, under the same keys
            // that getDeeplinkfromBundle and getCampaignFromBundle read.
            deeplinkString = payload.get("deepLink");
            campaign = payload.get("PPCampaign");
        }

        if (body != null) {
            sendNotification(title, body, deeplinkString == null ? null : Uri.parse(deeplinkString), campaign);
        }
    }

    private void sendNotification(String title, String body, Uri deeplink, String campaign) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, body, deeplink);
        // Every push message uses the fixed notification id 101.
        AppUtils.showNotification(App.getContext(), 101, title, body, null,
                AppUtils.getNotificationPendingIntent(deeplink, campaign));
    }

    /**
     * Copies each non-null entry into a Bundle. Keys here are already escaped parameter names, and
     * the four duration keys are converted with StringUtils.doubleFromString, with 0.0 passed as
     * the fallback.
     */
    private Bundle buildEventBundle(Map<String, String> dimensions) {

        Bundle bundle = new Bundle();

        for (String key : dimensions.keySet()) {
            String value = dimensions.get(key);
            if (value != null) {
                switch (key) {
                    case "KGVideoElapsedSeconds":
                    case "KGAudioTotalSeconds":
                    case "KGAudioElapsedSeconds":
                    case "KGVideoTotalSeconds":
                        bundle.putDouble(key, StringUtils.doubleFromString(value, 0.0));
                        break;

                    default:
                        bundle.putString(key, value);
                        break;
                }
            }
        }

        return bundle;
    }

    /**
     * Adds each dimension under its escaped short name until attributes holds MAX_PARAM_COUNT
     * entries, so which entries are dropped past the limit depends on the map's iteration order.
     * Entries with an empty escaped name or a null value are skipped, and two keys that escape to
     * the same name leave only the later value.
     */
    private void addDimensions(@NonNull Map<String, String> attributes,
                               @NonNull Map<String, String> dimensions) {

        for (Map.Entry<String, String> dimEntry : dimensions.entrySet()) {
            if (attributes.size() >= MAX_PARAM_COUNT) {
                break;
            }
            String dimKey = dimEntry.getKey();
            String name = escapedKey(Analytics.Dimension.stringDimensionFor(dimKey), MAX_PARAMKEY_LENGTH);

            String value = dimEntry.getValue();
            if (!name.isEmpty() && value != null) {

                // The three user-level dimensions are also sent as user properties under a key
                // capped at 24 characters, but only when the value differs from the cached one;
                // they are still added as event parameters below.
                switch (dimKey) {
                    case "pugpigHasSingleIssuePurchases":
                        if (!value.equals(cachedHasSingleIssuePurchases)) {
                            cachedHasSingleIssuePurchases = value;
                            firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(dimKey), MAX_USERKEY_LENGTH), dimEntry.getValue());
                        }
                        break;
                    case "pugpigSubscriberStatus":
                        if (!value.equals(cachedSubscriberStatus)) {
                            cachedSubscriberStatus = value;
                            firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(dimKey), MAX_USERKEY_LENGTH), dimEntry.getValue());
                        }
                        break;
                    case "pugpigNotificationsAllowedStatus":
                        if (!value.equals(cachedNotificationStatus)) {
                            cachedNotificationStatus = value;
                            firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(dimKey), MAX_USERKEY_LENGTH), dimEntry.getValue());
                        }
                }

                attributes.put(name, escapedValue(value, false));
            }
        }
    }

    /**
     * Keys starting with google_, ga_ or firebase are returned unchanged and uncapped. Otherwise
     * the 42-character custom_analytics prefix becomes KGU_, the 37-character custom_tags prefix
     * becomes KGT_, and a leading "pugpig" becomes KG. Every character that is not a letter or
     * digit then becomes an underscore, leading underscores are dropped, and the result is capped
     * at maxLength. So the ga4_screen_name analytics key becomes "KGU_ga4_screen_name", "pugpig-x"
     * becomes "KG_x", and "-a" becomes "a".
     */
    private static String escapedKey(@NonNull String key, int maxLength) {
        String escapedKey  = key;

        if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            return escapedKey;
        }

        if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            escapedKey = "KGU_" + key.substring(42);
        } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            escapedKey = "KGT_" + key.substring(37);
        } else if (key.startsWith("pugpig")) {
            escapedKey = "KG" + key.substring(6);
        }

        StringBuilder stringBuilder = new StringBuilder(escapedKey.length());
        for (int i = 0; i < escapedKey.length(); i++) {
            char c = escapedKey.charAt(i);

            if (!Character.isLetterOrDigit(c)) {
                c = '_';
            }

            if (c != '_' || stringBuilder.length() > 0) {
                stringBuilder.append(c);
            }
        }

        return StringUtils.prefix(stringBuilder.toString(), maxLength);
    }

    /**
     * Both branches use MAX_VALUE_LENGTH, so the limit follows the GA360 setting of the latest
     * instance.
     */
    private static String escapedValue(@NonNull String value, boolean truncateFront) {
        if (truncateFront) {
            return StringUtils.suffix(value, MAX_VALUE_LENGTH);
        }
        return StringUtils.prefix(value, MAX_VALUE_LENGTH);
    }

    @Override
    public void onNewToken(String token) {

    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        // A missing bundle or deepLink key gives null rather than an empty Uri.
        if (bundle != null) {
            String deeplink = bundle.getString("deepLink");
            if (deeplink != null) {
                return Uri.parse(deeplink);
            }
        }

        return null;
    }

    @Override
    public String getCampaignFromBundle(Bundle bundle) {
        return bundle == null ? null : bundle.getString("PPCampaign");
    }

    @Override
    public void setUserInfo(@NonNull Map<String, String> userInfo, @Nullable Map<String, List<String>> listInfo) {
        // The user id key goes to setUserId; every other entry becomes a user property whose short
        // name is escaped and capped at 24 characters. listInfo is not used here.
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            if (entry.getKey().equals("http://schema.pugpig.com/user/id")) {
                firebaseAnalytics.setUserId(entry.getValue());
            } else {
                String name = escapedKey(Analytics.UserDimension.shortDimensionFor(entry.getKey()), MAX_USERKEY_LENGTH);
                firebaseAnalytics.setUserProperty(name, entry.getValue());
            }
        }
    }
}
