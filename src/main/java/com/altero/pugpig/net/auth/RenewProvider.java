/*
 * Lets a login provider replace the renew_token request. The authorisation posts the handler's
 * result to the main thread before using it.
 */
package com.altero.pugpig.net.auth;

/**
 * A login provider that renews an expired access token itself, instead of the authorisation's
 * renew_token endpoint.
 */
public interface RenewProvider {
    interface CompletionHandler {
        void run(String token, String errorMessage, Exception error);
    }

    void renewTokenWithCompletionHandler(String domainName, CompletionHandler completionHandler);
}
