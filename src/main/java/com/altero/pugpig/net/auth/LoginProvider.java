/*
 * Contract between an authorisation and whatever fetches its token. One call starts the login, and
 * the outcome arrives later through the handler, as either a token or an error.
 */
package com.altero.pugpig.net.auth;

import androidx.navigation.NavDirections;

/**
 * Obtains an access token for the third-party authorisation, for instance through a web login.
 */
public interface LoginProvider {
    interface CompletionHandler {
        /**
         * The authorisation counts an error, or a null or empty token, as a failed login.
         */
        void run(String token, Exception error);
    }

    /**
     * Starts a login. Returns the in-app destination that carries it on, or null when the login
     * runs outside the app's navigation; the handler gets the token or the error either way.
     */
    NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, CompletionHandler completionHandler);
}
