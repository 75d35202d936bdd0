/*
 * Sends analytics events and user profile data to Mixpanel. Every event goes through props, which
 * merges fixed version and app identifier values with the caller's dimensions into one JSON
 * object; screen views are sent as an event named setScreen. setUserInfo identifies the user,
 * fills the people profile and turns on canSetUserDimensions. After that, three user-level
 * dimensions seen in events are copied to the profile whenever they change. The server URL is set
 * again before each send, and queued events are flushed when tracking is toggled or an activity is
 * destroyed.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * MixPanel Implementation for analytics.
 */
public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks {

    private final MixpanelAPI mixpanel;
    private final String server;
    /**
     * Stays false until setUserInfo receives a non-empty user id, and nothing sets it back, so
     * profile updates from dimensions carry on after a BoltLogout reset.
     */
    private boolean canSetUserDimensions = false;

    private String cachedHasSingleIssuePurchases;
    private String cachedSubscriberStatus;
    private String cachedNotificationStatus;

    public AnalyticsMixPanel(@NonNull BoltConfig.MixPanelConfig mixPanelConfig, boolean isAggregate) {
        super(mixPanelConfig, isAggregate);

        MPLog.setLevel((AppUtils.isDebugMode() ? android.util.Log.VERBOSE : android.util.Log.WARN));

        mixpanel = MixpanelAPI.getInstance(App.getContext(), mixPanelConfig.token,
                true, null, null, false);
        // An empty or missing server in the config falls back to Mixpanel's standard API host.
        server = TextUtils.isEmpty(mixPanelConfig.server) ? "https://api.mixpanel.com" : mixPanelConfig.server;
        mixpanel.setServerURL(server);

        // Identifies both events and the people profile with the current distinct id, so they
        // share one identity until setUserInfo replaces it.
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.getPeople().identify(mixpanel.getDistinctId());

        // Lifecycle callbacks are only registered when the app context is an Application;
        // otherwise onActivityDestroyed never runs its flush.
        if (App.getContext() instanceof Application) {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }

        App.getLog().i("Mixpanel Identity %s", mixpanel.getDistinctId());
    }


    @Override
    public void sendEvent(@NonNull String name, @NonNull String category, @Nullable String label, @NonNull Map<String, String> dimensions) {
        mixpanel.setServerURL(server);
        JSONObject props = props(category, dimensions);
        // The label argument is not sent; only the category and dimensions reach the event
        // properties.
        mixpanel.track(name, props);

        // If we're getting the BoltLogout event, reset the analytics ID
        if ("BoltLogout".equals(name)) {
            // The reset comes after track, so the logout event itself is still sent under the old
            // identity.
            mixpanel.reset();
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        // Writes into the caller's map, so the map must be mutable and keeps the pugpigScreenName
        // entry afterwards; the empty category means no category property is added.
        dimensions.put("pugpigScreenName", screenName);
        sendEvent("setScreen", "", null, dimensions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mixpanel != null) {
            mixpanel.setServerURL(this.server);
            // Flushes queued events before changing the opt-in state.
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }

    private JSONObject props(@NonNull String category, @NonNull Map<String, String> dimensions) {
        JSONObject props = new JSONObject();

        // Fixed properties go in first, and the dimensions loop can overwrite them if a
        // dimension's short name matches. The app identifiers are written last, so they replace
        // any dimension with the same short name.
        JSONUtils.put(props, "pugpigBoltVersion", "4.4.2");
        JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(props, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());

        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(props, "category", category);
        }

        for (Map.Entry<String, String> property : dimensions.entrySet()) {
            String key = property.getKey();
            String value = property.getValue();

            if (key != null && value != null) {

                // Before a user is set, these three dimensions only travel as event properties;
                // afterwards each one is also set on the people profile when it differs from the
                // cached value.
                if (canSetUserDimensions) {
                    switch (key) {
                        case "pugpigHasSingleIssuePurchases":
                            if (!value.equals(cachedHasSingleIssuePurchases)) {
                                cachedHasSingleIssuePurchases = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), property.getValue());
                            }
                            break;
                        case "pugpigSubscriberStatus":
                            if (!value.equals(cachedSubscriberStatus)) {
                                cachedSubscriberStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), property.getValue());
                            }
                            break;
                        case "pugpigNotificationsAllowedStatus":
                            if (!value.equals(cachedNotificationStatus)) {
                                cachedNotificationStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), property.getValue());
                            }
                            break;
                    }
                }
                JSONUtils.put(props, Analytics.Dimension.shortDimensionFor(key), value);
            }
        }

        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;
        JSONUtils.put(props, "pugpigAppName", appIdentifiers.app_name);
        JSONUtils.put(props, "pugpigAccountName", appIdentifiers.account_name);
        JSONUtils.put(props, "pugpigAccountCode", appIdentifiers.account_code);
        JSONUtils.put(props, "pugpigAccountExternalID", appIdentifiers.account_external_id);
        JSONUtils.put(props, "pugpigPublicationName", appIdentifiers.publication_name);
        JSONUtils.put(props, "pugpigPublicationCode", appIdentifiers.publication_code);
        JSONUtils.put(props, "pugpigPublicationExternalID", appIdentifiers.publication_external_id);

        return props;
    }

    @Override
    public void setUserInfo(@NonNull Map<String, String> userInfo, @Nullable Map<String, List<String>> listInfo) {

        String usernameFromUserInfo = Analytics.UserDimension.userID(userInfo);

        if (TextUtils.isEmpty(usernameFromUserInfo)) {
            return;
        }

        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;

        // For aggregate apps the id is prefixed with the publication code, so publication "abc"
        // and user "42" give "abc.42".
        String userId = isAggregate ? appIdentifiers.publication_code + "." + usernameFromUserInfo : usernameFromUserInfo;
        canSetUserDimensions = true;
        mixpanel.setServerURL(this.server);
        MixpanelAPI.People people = mixpanel.getPeople();

        // We have to explicitly overwrite the Identity if we have a user
        if (!TextUtils.equals(userId, mixpanel.getDistinctId())) {
            // identify only runs when the id differs, so repeated setUserInfo calls for the same
            // user keep the existing identity and skip setting "User ID" again.
            mixpanel.identify(userId);
            people.set("User ID", userId);
            App.getLog().d("Mixpanel explicit identity: %s", userId);
        }

        // Every entry except the user id key becomes a profile property under its short name; the
        // id itself already went into identify.
        for (String key : userInfo.keySet()) {
            if (!key.equals("http://schema.pugpig.com/user/id")) {
                people.set(Analytics.UserDimension.shortDimensionFor(key), Analytics.UserDimension.stringValue(key, userInfo));
            }
        }

        // The app identifiers are written to the profile on every call, not only when the identity
        // changes.
        people.set("Pugpig App Name", appIdentifiers.app_name);
        people.set("Pugpig Account Name", appIdentifiers.account_name);
        people.set("Pugpig Account Code", appIdentifiers.account_code);
        people.set("Pugpig Account External ID", appIdentifiers.account_external_id);
        people.set("Pugpig Publication Name", appIdentifiers.publication_name);
        people.set("Pugpig Publication Code", appIdentifiers.publication_code);
        people.set("Pugpig Publication External ID", appIdentifiers.publication_external_id);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Flushes queued events whenever any activity is destroyed; the other lifecycle callbacks
        // do nothing.
        mixpanel.flush();
    }
}
