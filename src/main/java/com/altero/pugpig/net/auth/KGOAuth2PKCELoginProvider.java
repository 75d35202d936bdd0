/*
 * Implements OAuth 2 authorization-code login with PKCE, plus refresh-token renewal, on top of a
 * web login flow. loginWithCompletionHandler makes a fresh random code verifier, adds its SHA-256
 * challenge to the auth URI that will be opened, and hands off to the superclass.
 * continueWithCallbackUrl sends the returned code with that same verifier to the token exchange
 * endpoint. Both the exchange and renewal POST form bodies built from the configured default
 * parameters, pass the access token to the caller, and keep any refresh token in a lazily opened
 * encrypted preferences store. The verifier field links the two steps, so a callback must follow
 * the login call that set it.
 */
package com.altero.pugpig.net.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.navigation.NavDirections;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {

    /**
     * Endpoint for both the authorization-code exchange and the refresh-token grant.
     */
    private final URL tokenExchangeURL;
    /**
     * Extra form fields that formBuilderWithDefaults puts first in every token request body.
     */
    private final Map<String, String> tokenExchangeQueryParams;
    private final SecureRandom secureRandom;
    /**
     * Verifier from the latest login attempt; null until loginWithCompletionHandler runs, and each
     * new attempt replaces it.
     */
    private String codeVerifier = null;
    /**
     * Cached by getSharedPreferences; read only through that method.
     */
    private SharedPreferences _sharedPreferences;

    public KGOAuth2PKCELoginProvider(BoltConfig.PKCEAuthConfig authConfig) {
        super(authConfig);
        tokenExchangeURL = authConfig.tokenExchangeEndpoint;
        tokenExchangeQueryParams = authConfig.tokenExchangePostParams;
        secureRandom = new SecureRandom();
    }

    /**
     * Opens the encrypted "oidc_store" preferences on first call and caches them. On that first
     * open, any plaintext refresh token in the app preferences is moved in unless the encrypted
     * store already has one. The plaintext copy is then deleted either way. If the encrypted store
     * cannot be created, the exception is reported and the plain app preferences are cached and
     * used instead, so refresh tokens are then stored unencrypted.
     */
    private SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            try {
                _sharedPreferences = EncryptedSharedPreferences.create(
                        "oidc_store",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        App.getContext(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                // A token already in the encrypted store wins over the plaintext one.
                boolean tokenExists = _sharedPreferences.getString("refresh_token", null) != null;

                if (!tokenExists) {
                    String token = App.getSharedPreferences().getString("refresh_token", null);
                    if (token != null) {
                        _sharedPreferences.edit().putString("refresh_token", token).commit();
                    }
                }
                // Runs in both branches, so the plaintext copy is always removed once the
                // encrypted store opens; commit() writes synchronously.
                App.getSharedPreferences().edit().remove("refresh_token").commit();
            } catch (GeneralSecurityException | IOException e) {
                App.trackNonFatalException(e);
                _sharedPreferences = App.getSharedPreferences();
            }

        }
        return _sharedPreferences;
    }

    @Override
    public NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, LoginProvider.CompletionHandler completionHandler) {

        // Rejects an overlapping attempt before codeVerifier is touched, so the attempt in
        // progress keeps its verifier.
        if (isBusy()) {
            completionHandler.run(null, new Exception("busy"));
            return null;
        }

        // 32 random bytes (256 bits) encode to a 43-character base64url verifier with no padding
        // or line breaks.
        final byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        codeVerifier = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // The challenge is the base64url SHA-256 of the verifier bytes (the PKCE S256 method); the
        // 32-byte digest also encodes to 43 characters.
        byte[] codeChallengeBytes = DataUtils.SHA256Digest(codeVerifier.getBytes());
        String codeChallenge = Base64.encodeToString(codeChallengeBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        // The challenge goes onto the URI this session type will open. requiredAuth and register
        // fall back to signInUri when their own URI is null or empty. Any other session type
        // leaves every URI unchanged.
        switch (authSessionType) {
            case signIn:
                // The field is replaced by the rebuilt URI, so its query carries the latest
                // attempt's challenge.
                signInUri = appendCodeChallenge(signInUri, codeChallenge);
                break;

            case requiredAuth:
                if (requiredAuthUri != null && !TextUtils.isEmpty(requiredAuthUri.toString())) {
                    requiredAuthUri = appendCodeChallenge(requiredAuthUri, codeChallenge);
                } else {
                    signInUri = appendCodeChallenge(signInUri, codeChallenge);
                }
                break;

            case register:
                if (registerUri != null && !TextUtils.isEmpty(registerUri.toString())) {
                    registerUri = appendCodeChallenge(registerUri, codeChallenge);
                } else {
                    signInUri = appendCodeChallenge(signInUri, codeChallenge);
                }
                break;
        }

        return super.loginWithCompletionHandler(authSessionType, completionHandler);
    }

    /**
     * Rebuilds the query with every parameter except code_challenge, then appends the new
     * challenge, so repeated logins replace the challenge rather than stacking it. For example,
     * ?client_id=a&code_challenge=old becomes ?client_id=a&code_challenge=new. A name that repeats
     * keeps only its first value, because getQueryParameter returns the first one.
     */
    private Uri appendCodeChallenge(Uri uri, String codeChallenge) {
        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();

        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("code_challenge")) {
                builder.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }

        builder.appendQueryParameter("code_challenge", codeChallenge);
        return builder.build();
    }

    @Override
    protected void continueWithCallbackUrl(String urlString, final LoginProvider.CompletionHandler completionHandler) {
        // token exchange
        final Uri uri = Uri.parse(urlString);
        // Null when the callback URL has no code parameter.
        final String authCode = uri.getQueryParameter("code");
        final URLRequest request = new URLRequest(tokenExchangeURL);
        request.setHTTPMethod("POST");
        final Uri.Builder builder = formBuilderWithDefaults();
        builder.appendQueryParameter("grant_type", "authorization_code");
        builder.appendQueryParameter("code", authCode);
        // This must be the verifier whose challenge went out in loginWithCompletionHandler,
        // because the server checks one against the other.
        builder.appendQueryParameter("code_verifier", codeVerifier);
        // The encoded query string (key=value&...) serves as the form body, with the default
        // parameters first.
        String postData = builder.build().getEncodedQuery();
        byte[] httpBody = StringUtils.stringDataUsingEncoding(postData, "UTF-8");
        request.setHTTPBody(httpBody);

        // The completion handler runs exactly once: with the transport error, with a "No data"
        // exception, with a JSON error, or with the access token.
        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (error != null) {
                    App.getLog().d("PKCE login error: %s", error.getLocalizedMessage());
                    completionHandler.run(null, error);
                } else if (data == null) {
                    App.getLog().d("PKCE login error: empty response");
                    completionHandler.run(null, new Exception("No data"));
                } else {
                    String accessToken;
                    try {
                        JSONObject json = new JSONObject(new String(data));
                        // getString throws when access_token is missing, and that reaches the
                        // caller as a JSONException; the refresh token is optional.
                        accessToken = json.getString("access_token");
                        String refreshToken = JSONUtils.string(json, "refresh_token");
                        // An absent or empty refresh token leaves the stored one unchanged.
                        if (!TextUtils.isEmpty(refreshToken)) {
                            // The write is committed before completion reports success, so renewal
                            // can rely on it.
                            getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                        }
                    } catch (JSONException e) {
                        completionHandler.run(null, e);
                        return;
                    }
                    completionHandler.run(accessToken, null);
                }
            }
        });
    }

    @Override
    public void renewTokenWithCompletionHandler(String domainName, RenewProvider.CompletionHandler completionHandler) {
        // Renewal needs a refresh token saved by an earlier exchange or renewal, or moved over by
        // getSharedPreferences.
        String refreshToken = getSharedPreferences().getString("refresh_token", null);

        if (TextUtils.isEmpty(refreshToken)) {
            // A missing token is reported as the message argument, with no exception and no
            // request sent.
            completionHandler.run(null, "No refresh_token", null);
            return;
        }

        final URLRequest request = new URLRequest(tokenExchangeURL);
        request.setHTTPMethod("POST");
        final Uri.Builder builder = formBuilderWithDefaults();
        // Same endpoint and default fields as the code exchange, but with the refresh_token grant.
        builder.appendQueryParameter("grant_type", "refresh_token");
        builder.appendQueryParameter("refresh_token", refreshToken);
        String postData = builder.build().getEncodedQuery();
        byte[] httpBody = StringUtils.stringDataUsingEncoding(postData, "UTF-8");
        request.setHTTPBody(httpBody);

        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (error != null) {
                    App.getLog().d("PKCE renew error: %s", error.getLocalizedMessage());
                    // Errors go in the third argument here, unlike the two-argument login handler.
                    completionHandler.run(null, null, error);
                } else if (data == null) {
                    App.getLog().d("PKCE renew error: empty response");
                    completionHandler.run(null, null, new Exception("No data"));
                } else {
                    String accessToken;
                    try {
                        JSONObject json = new JSONObject(new String(data));
                        accessToken = json.getString("access_token");
                        // A new refresh token from the server replaces the stored one; if none
                        // comes back, the old token is kept for later renewals.
                        String refreshToken = JSONUtils.string(json, "refresh_token");
                        if (!TextUtils.isEmpty(refreshToken)) {
                            getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                        }
                    } catch (JSONException e) {
                        completionHandler.run(null, null, e);
                        return;
                    }
                    completionHandler.run(accessToken, null, null);
                }
            }
        });
    }

    /**
     * Returns a fresh builder holding the configured token-exchange fields in map iteration order;
     * callers append the grant-specific fields after them.
     */
    private Uri.Builder formBuilderWithDefaults() {
        final Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : tokenExchangeQueryParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder;
    }
}
