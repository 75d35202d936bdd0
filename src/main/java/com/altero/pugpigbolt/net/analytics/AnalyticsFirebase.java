/*
 * Sends analytics events, screen views and user details to Firebase Analytics, and handles
 * Firebase Cloud Messaging tokens and messages. Event and screen calls build a string map of
 * parameters and merge in the dimensions through addDimensions, which escapes names and diverts
 * two status dimensions into user properties. The map is then turned into a Bundle in which four
 * known duration keys become doubles. The latest messaging token is held until getPushIdentifier
 * asks for it. Incoming messages that yield both a title and a body are shown as a local
 * notification.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logging events to Firebase. Firebase limits the names of events, parameters and user properties
 * and the length of values, so keys are escaped to letters, digits and underscores and truncated,
 * and values are truncated, before they are logged.
 */
public class AnalyticsFirebase extends AnalyticsProvider implements Push, AnalyticsUserInfo {

    /**
     * escapedKey cuts event and parameter names to 40 characters and user property names to 24.
     * escapedValue cuts values to 100.
     */
    private static final int MAX_EVENTNAME_LENGTH = 40; // Maximum length of an event name
    private static final int MAX_PARAMKEY_LENGTH = 40; // Maximum length of a parameter name
    private static final int MAX_VALUE_LENGTH = 100; // Values are truncated to this length
    private static final int MAX_USERKEY_LENGTH = 24; // Maximum length of a user property name
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until onNewToken runs, so getPushIdentifier returns null before the first token
     * arrives.
     */
    private String firebaseFCMToken;
    /**
     * The last status values sent as user properties. A repeat of the same value is not resent.
     * Both start null, so the first non-null value is always sent.
     */
    private String cachedSubscriberStatus;
    private String cachedNotificationStatus;

    public AnalyticsFirebase(BoltConfig.EmptyConfig firebaseConfig) {
        super(firebaseConfig);
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    @Override
    public void sendEvent(String event, String category, String labelDimension, Map<String, String> dimensions) {
        Map<String, String> params = new HashMap<>();

        // Calls dimensions.get, so dimensions must be non-null when labelDimension is given.
        // addDimensions still sends the label's value again under its own escaped name.
        if (labelDimension != null && !TextUtils.isEmpty(dimensions.get(labelDimension))) {
            // If an explict labelDimension was passed, send its value as the label parameter
            boolean truncateFromStart = event.equals("BoltAudioPlay") || event.equals("BoltAudioPause");
            params.put("KGLabel", escapedValue(dimensions.get(labelDimension), truncateFromStart));
        }
        if (!TextUtils.isEmpty(category)) {
            params.put("category", escapedValue(category, false));
        }
        // Runs after the label and category are placed, so a dimension whose escaped name is
        // KGLabel or category replaces them.
        addDimensions(params, dimensions);

        Bundle b = buildEventBundle(params);

        // Event names must follow Firebase's naming rules, so escape them.
        firebaseAnalytics.logEvent(escapedKey(event, MAX_EVENTNAME_LENGTH), b);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> additionalDimensions) {
        // sendEvent screenview event
        Map<String, String> params = new HashMap<>();

        // The same truncated screen name goes into both the screen name and screen class
        // parameters.
        String logicalScreenName = escapedValue(screenName, false);

        params.put(FirebaseAnalytics.Param.SCREEN_NAME, logicalScreenName);
        params.put(FirebaseAnalytics.Param.SCREEN_CLASS, logicalScreenName);
        addDimensions(params, additionalDimensions);

        Bundle b = buildEventBundle(params);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Turns Firebase collection on or off for the whole app, not only for this provider's
        // calls.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void onNewToken(String token) {
        firebaseFCMToken = token;
    }

    @Override
    public String getPushIdentifier() {
        return firebaseFCMToken;
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage remoteMessage, String value) {
        // Returns null when the data payload has no entry for that key.
        return remoteMessage.getData().get(value);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());
        String titleParam = null;
        String bodyParam = null;
        String deeplinkParam = null;
        String campaignParam = null;


        // The notification block is read first, and the data payload's title and body then
        // override it. A message carrying both therefore uses the data values.
        if (remoteMessage.getNotification() != null) {


            titleParam = remoteMessage.getNotification().getTitle();
            bodyParam = remoteMessage.getNotification().getBody();

        }


        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);
            if (data.get("title") != null) {
                titleParam = data.get("title");
            }
            if (data.get("body") != null) {
                bodyParam = data.get("body");
            }
            deeplinkParam = data.get("deepLink");
            campaignParam = data.get("PPCampaign");
        }

        // Nothing is shown unless both a title and a body were found. The deep link and the
        // campaign are optional.
        if (titleParam != null && bodyParam != null) {
            Uri deepLink = null;
            if (deeplinkParam != null) {
                deepLink = Uri.parse(deeplinkParam);
            }
            sendNotification(titleParam, bodyParam, deepLink, campaignParam);
        }
    }
    private void sendNotification(String message, String messageBody, Uri deepLink, String campaign) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", message, messageBody, deepLink);
        PendingIntent pendingIntent = AppUtils.getNotificationPendingIntent(deepLink, campaign);
        // Every notification is shown with the fixed id 101 and a null fifth argument.
        AppUtils.showNotification(App.getContext(), 101, message, messageBody, null, pendingIntent);
    }


    /**
     * Converts a Map into a Bundle, skipping null values.
     */
    @SuppressWarnings("unchecked")
    private Bundle buildEventBundle(Map<String, String> params) {
        Bundle b = new Bundle();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null) {
                continue;
            }

            // Firebase analytics wants to treat numeric values as numeric
            // values, so that they can be added up etc..
            switch (key) {
                // These keys are matched after escaping, so they are the names that addDimensions
                // produced. Their values become doubles, with 0 passed as the fallback to
                // StringUtils.doubleFromString. For example, "12.5" becomes 12.5.
                case "KGAudioElapsedSeconds":
                // Deliberate case-through from KGAudioElapsedSeconds
                case "KGAudioTotalSeconds":
                // Deliberate case-through
                case "KGVideoElapsedSeconds":
                // Deliberate case-through
                case "KGVideoTotalSeconds":
                    double numericValue = StringUtils.doubleFromString(value, 0);
                    b.putDouble(key, numericValue);
                    break;
                default:
                    b.putString(key, value);
                    break;
            }
        }
        return b;
    }

    private void addDimensions(Map<String, String> params, Map<String, String> dimensions) {
        for (Map.Entry<String, String> pair : dimensions.entrySet()) {
            String key = pair.getKey();
            // The raw key is first turned into its string dimension name through
            // Analytics.Dimension. It is then escaped to at most 40 characters.
            String sanitisedKey = escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_PARAMKEY_LENGTH);
            String value = pair.getValue();
            // Skips entries with a null value. It also skips entries whose name escapes to
            // nothing, such as a name made only of punctuation.
            if (sanitisedKey.isEmpty() || value == null) {
                continue;
            }

            // These two checks use the raw key, not the escaped name. Their values go out
            // untruncated as user properties rather than as event parameters.
            if ("pugpigSubscriberStatus#4".equals(key)) {
                // Sent as a user property, and only when it changes.
                if (!value.equals(cachedSubscriberStatus)) {
                    cachedSubscriberStatus = value;
                    firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), pair.getValue());
                }
            } else if ("pugpigNotificationsAllowedStatus".equals(key)) {
                // Sent as a user property, and only when it changes.
                if (!value.equals(cachedNotificationStatus)) {
                    cachedNotificationStatus = value;
                    firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), pair.getValue());
                }
            } else {
                // Values are truncated from the end
                params.put(sanitisedKey, escapedValue(value, false));
            }
        }
    }

    /**
     * Ensure string contains only alphanumerics or underscores, and doesn't start with an underscore (not guaranteeing
     * that non-emtpy strings don't become empty ones - the Firebase rules should always be checked).
     */
    private static String escapedKey(String key, int maxLength) {
        // Names starting with the google_, ga_ or firebase prefixes are returned as they are,
        // neither escaped nor truncated.
        if (!(key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase"))) {
            // The two schema prefixes and the shorter name prefix are replaced by KGU_, KGT_ and
            // KG. For example, a custom-analytics schema key ending in my-tag becomes KGU_my-tag
            // here and KGU_my_tag after the loop below.
            if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                key = "KGU_" + key.substring("http://schema.pugpig.com/custom_analytics/".length());
            } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                key = "KGT_" + key.substring("http://schema.pugpig.com/custom_tags/".length());
            } else if (key.startsWith("pugpig")) {
                key = "KG" + key.substring("pugpig".length());
            }

            // Replace any remaining non-alphanumeric characters with underscores.
            StringBuilder result = new StringBuilder(key.length());
            for (int i = 0; i < key.length(); i++) {
                char ch = key.charAt(i);
                // Character.isLetterOrDigit also accepts non-ASCII letters, so accented letters
                // pass through unchanged.
                if (!Character.isLetterOrDigit(ch)) {
                    ch = '_';
                }

                // Strip initial underscore
                if (ch == '_' && result.length() == 0) {
                    continue;
                }

                result.append(ch);
            }
            key = result.toString();
            // Truncation happens after escaping, so the length limit applies to the final name.
            key = StringUtils.prefix(key, maxLength);
        }

        return key;
    }


    private static String escapedValue(String dimension, boolean truncateFromStart) {
        // Keeps the end of the value when truncateFromStart is true, and the start otherwise.
        return truncateFromStart ? StringUtils.suffix(dimension, MAX_VALUE_LENGTH) : StringUtils.prefix(dimension, MAX_VALUE_LENGTH);
    }


    /**
     * Returns null for a null bundle or for one without a deepLink string. Otherwise the string is
     * parsed as a Uri.
     */
    public Uri getDeeplinkfromBundle(@Nullable Bundle bundle) {
        if (bundle != null) {
            String deepLinkUrl = bundle.getString("deepLink");

            if (deepLinkUrl != null) {
                return Uri.parse(deepLinkUrl);
            }
        }

        return null;
    }

    @Override
    public void setUserInfo(Map<String, String> user, Map<String, List<String>> tags) {
        for (Map.Entry<String, String> pair : user.entrySet()) {
            // The user id key sets the Firebase user id. Every other key becomes a user property,
            // named through UserDimension.shortDimensionFor and escaped to 24 characters.
            switch (pair.getKey()) {
                case "http://schema.pugpig.com/user/id":
                    firebaseAnalytics.setUserId(pair.getValue());
                    break;
                default:
                    firebaseAnalytics.setUserProperty(escapedKey(UserDimension.shortDimensionFor(pair.getKey()), MAX_USERKEY_LENGTH), pair.getValue());
                    break;
            }
        }
    }
}
