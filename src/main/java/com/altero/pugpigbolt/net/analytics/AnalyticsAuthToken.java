package com.altero.pugpigbolt.net.analytics;

/**
 * Interface for third party providers that need the signed-in user's third party token.
 */
public interface AnalyticsAuthToken {

    /**
     * Called when the active third party token changes.
     * @param authToken - the token, empty when there is none
     */
    public void setAuthToken(String authToken);
}
