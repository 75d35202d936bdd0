package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * Interface for third party providers wanting to implement push notifications
 */
public interface Push {
    /** a key used to retrieve a campaign string from an Intent extras bundle */
    public static final String PUSH_CAMPAIGN = "PPCampaign";

    /**
     * retrieve the value for a specific json config
     * @param message - Map of payload
     * @param key - requested configuration
     * @return - value of the json configuration
     */
    public String retrieveValueFromPayload(RemoteMessage message, String key);

    /**
     * request permission access to provider
     */
    public void requestPermission(BaseActivity activity);

    /**
     * Retrieve the name of a campaign from the parameters used to launch the application.
     * @param parameters - A Bundle containing the parameters used to launch the application
     * @return A campaign name, or null if no notification was found
     */
    public String getCampaignFromBundle(Bundle parameters);

    /**
     * Retrieve a deeplink from the parameters used to launch the application.
     * @param parameters - A Bundle containing the parameters used to launch the application
     * @return A Uri, or null if no notification was found
     */
    public Uri getDeeplinkfromBundle(Bundle parameters);

    /**
     * Returns the current push id of the current device
     * @return - Possibly UUID or specific id
     */
    public String getPushIdentifier();

    /**
     * Returns the push user id of the current device
     * @return - Possibly UUID or specific id
     */
    public String getPushUserIdentifier();

    /**
     * Called when a message has been received
     * @param remoteMessage the remote message received
     */
    void onMessageReceived(RemoteMessage remoteMessage);

    /**
     * Called when a token is generated
     * @param token the new token
     */
    void onNewToken(String token);
}
