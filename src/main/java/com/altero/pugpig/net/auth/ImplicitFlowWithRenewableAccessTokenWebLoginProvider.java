/*
 * Pulls the access token out of the login redirect and gives the completion handler either that
 * token or an error naming the missing parameter. The query is searched first, then the fragment.
 * Renewal of the token is left to the authorisation.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Web login whose redirect carries the access token itself, in the parameter named by
 * callback_param_name (in the query, or in the fragment as implicit-flow sites send it). The
 * token is renewed later through the authorisation's renew_token endpoint.
 */
public class ImplicitFlowWithRenewableAccessTokenWebLoginProvider extends WebLoginProvider {

    public ImplicitFlowWithRenewableAccessTokenWebLoginProvider(BoltConfig.WebAuthConfig authConfig) {
        super(authConfig);
    }

    @Override
    protected void continueWithCallbackUrl(String url, LoginProvider.CompletionHandler completionHandler) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter(callbackParamName);
        if (TextUtils.isEmpty(token) && !TextUtils.isEmpty(uri.getEncodedFragment())) {
            // Putting "?" in front of the raw fragment makes Uri read it as a query. For a
            // callback_param_name of t, "#t=abc&x=1" becomes "?t=abc&x=1" and yields abc.
            token = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter(callbackParamName);
        }

        if (TextUtils.isEmpty(token)) {
            completionHandler.run(null, new Exception("No " + callbackParamName + " in the login redirect"));
        } else {
            completionHandler.run(token, null);
        }
    }
}
