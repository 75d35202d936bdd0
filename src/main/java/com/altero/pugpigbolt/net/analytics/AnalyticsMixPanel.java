/*
 * Sends analytics events, screen views and user profile properties to Mixpanel. The constructor
 * sets Mixpanel's log level, obtains the client for the configured token and points it at a custom
 * server if one is configured. It then identifies with the current distinct id and, when the app
 * context is an Application, registers for activity callbacks. Each event carries a JSON property
 * set built by props, which adds version fields, the category, the dimensions and the app
 * identifiers. Two status dimensions are diverted to people properties instead, and only when
 * their value changes. setUserInfo switches identity to the user id and copies the user fields and
 * app identifiers onto the profile.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements
        Application.ActivityLifecycleCallbacks, AnalyticsUserInfo {
    private final MixpanelAPI mixpanel;
    /**
     * The last values written as people properties. Both start null, so the first non-null value
     * is always written, and repeats are skipped.
     */
    private String cachedNotificationStatus;
    private String cachedSubscriberStatus;

    public AnalyticsMixPanel(BoltConfig.MixPanelConfig mixPanelConfig) {
        super(mixPanelConfig);

        // Uses verbose Mixpanel logging in debug mode and warnings only otherwise.
        MPLog.setLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.WARN);
        mixpanel = MixpanelAPI.getInstance(
                App.getContext(), mixPanelConfig.token, false);
        // A null or empty server leaves the client's default endpoint in place.
        if(!TextUtils.isEmpty(mixPanelConfig.server)) {
            mixpanel.setServerURL(mixPanelConfig.server);
        }
        // Identify with the current distinct id straight away
        mixpanel.identify(mixpanel.getDistinctId());
        // Ties people updates to the same distinct id that is used for events.
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        // Without an Application context no callbacks are registered, so events are not flushed
        // when activities are destroyed.
        if (App.getContext() instanceof Application)
            ((Application)App.getContext()).registerActivityLifecycleCallbacks(this);
        App.getLog().i("Mixpanel Identity %s", mixpanel.getDistinctId());
    }

    @Override
    public void sendEvent(String action, String category,
                          String labelDimension, Map<String, String> customDimensions) {

        // props runs before track, so any change to a status dimension is written to the profile
        // before the event goes out.
        JSONObject properties = props(category, customDimensions);
        mixpanel.track(action, properties);

        // Reset runs after track, so the logout event is still attributed to the identity that was
        // logged in.
        if ("BoltLogout".equals(action)) {
            mixpanel.reset();
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> additionalDimensions) {
        // Screen views are tracked as a "setScreen" event carrying the screen name
        additionalDimensions.put("pugpigScreenName", screenName);
        sendEvent("setScreen", "", null, additionalDimensions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mixpanel != null) {
            // Flushing first sends anything queued under the previous setting before tracking is
            // switched.
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }


    private JSONObject props(String category, Map<String, String> customDimensions) {
        JSONObject jsonObject = new JSONObject();
        // The version fields are written first, so a dimension with the same short name overwrites
        // them. The app identifiers are written last and win over any dimension with the same
        // name.
        JSONUtils.put(jsonObject, "pugpigBoltVersion", "3.20.6");
        JSONUtils.put(jsonObject, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(jsonObject, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());
        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(jsonObject, "category", category);
        }
        for (Map.Entry<String, String> pair : customDimensions.entrySet()) {
            String key = pair.getKey();
            String value = pair.getValue();
            // The status dimensions are matched on the raw key. A null value skips both checks and
            // falls to the last branch, where it is passed to JSONUtils.put unchanged.
            if (value != null && "pugpigSubscriberStatus#4".equals(key)) {
                // Sent as a user property rather than an event property,
                // and only when it changes
                if (!value.equals(cachedSubscriberStatus)) {
                    cachedSubscriberStatus = value;
                    mixpanel.getPeople().set(
                            Analytics.Dimension.shortDimensionFor(key),
                            pair.getValue());
                }
            } else if (value != null && "pugpigNotificationsAllowedStatus".equals(key)) {
                // Sent as a user property rather than an event property,
                // and only when it changes
                if (!value.equals(cachedNotificationStatus)) {
                    cachedNotificationStatus = value;
                    mixpanel.getPeople().set(
                            Analytics.Dimension.shortDimensionFor(key),
                            pair.getValue());
                }
            } else {
                JSONUtils.put(jsonObject, Analytics.Dimension.shortDimensionFor(key), value);
            }
        }
        // Add appIdentifiers from config
        BoltConfig.AppIdentifiersConfig identifiersConfig = App.getConfig().appIdentifiers;
        JSONUtils.put(jsonObject, "Pugpig App Name", identifiersConfig.app_name);
        JSONUtils.put(jsonObject, "Pugpig Account Name", identifiersConfig.account_name);
        JSONUtils.put(jsonObject, "Pugpig Account Code", identifiersConfig.account_code);
        JSONUtils.put(jsonObject, "Pugpig Account External ID", identifiersConfig.account_external_id);
        JSONUtils.put(jsonObject, "Pugpig Publication Name", identifiersConfig.publication_name);
        JSONUtils.put(jsonObject, "Pugpig Publication Code", identifiersConfig.publication_code);
        JSONUtils.put(jsonObject, "Pugpig Publication External ID", identifiersConfig.publication_external_id);
        return jsonObject;
    }

    @Override
    public void setUserInfo(Map<String, String> user, Map<String, List<String>> tags) {
        String userID = UserDimension.userID(user);
        // Without a user id nothing is changed, not even the app identifier properties.
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        MixpanelAPI.People people = mixpanel.getPeople();

        // Identity switches only when the id differs from the current distinct id, so repeated
        // calls for the same user do not call identify again.
        if (!TextUtils.equals(userID, mixpanel.getDistinctId())) {
            mixpanel.identify(userID);
            people.set("User ID", userID); // Also stored as the "User ID" people property
            App.getLog().d("Mixpanel explicit identity: %s", userID);
        }

        for (String key : user.keySet()) {
            // The id key is handled above. Each other user field is copied under its short name,
            // with its value converted by UserDimension.stringValue.
            if(key.equals("http://schema.pugpig.com/user/id")) continue;

            people.set(UserDimension.shortDimensionFor(key),
                    UserDimension.stringValue(key, user));
        }

        // Set appIdentifiers from config
        BoltConfig.AppIdentifiersConfig identifiersConfig = App.getConfig().appIdentifiers;

        // The app identifiers that go with every event are also stored on the profile.
        people.set("Pugpig App Name", identifiersConfig.app_name);
        people.set("Pugpig Account Name", identifiersConfig.account_name);
        people.set("Pugpig Account Code", identifiersConfig.account_code);
        people.set("Pugpig Account External ID", identifiersConfig.account_external_id);
        people.set("Pugpig Publication Name", identifiersConfig.publication_name);
        people.set("Pugpig Publication Code", identifiersConfig.publication_code);
        people.set("Pugpig Publication External ID", identifiersConfig.publication_external_id);
    }

    // Pending events are flushed when an activity is destroyed
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Once registered, this runs for every activity in the app, so each destroyed screen triggers
     * a flush of queued events.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        mixpanel.flush();
    }
}
