/*
 * The login handshake runs through two static hand-offs. loginWithCompletionHandler stores the
 * handler, records this provider in the static pendingProvider, and starts the management
 * activity. That activity later calls finishPendingLogin, which matches the redirect against the
 * callback and passes it to the subclass's continueWithCallbackUrl. The handler given to the
 * subclass clears the busy state just before the result reaches the original caller.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.net.URL;

/**
 * A login run on the provider's web page. The page is opened in a browser by
 * WebLoginProviderManagementActivity; the site ends the login by redirecting to
 * callback_scheme://callback_host/callback_path, which the app hands back through
 * Auth.consumedWebAuthRedirectUrl. Subclasses read the result out of that redirect.
 */
public abstract class WebLoginProvider implements LoginProvider {

    /**
     * The user came back from the login page without finishing it.
     */
    public static class CancelledException extends Exception {
        public CancelledException() {
            // Sent when the activity resumes without a matching redirect.
            super("Login cancelled");
        }
    }

    /** The provider whose login page is open; only one web login runs at a time. */
    private static WebLoginProvider pendingProvider;

    /**
     * Null when the configuration has no URL for that page.
     */
    protected Uri signInUri;
    protected Uri requiredAuthUri;
    protected Uri registerUri;
    /**
     * Shared with subclasses, which read the token or code out of the redirect under this name.
     */
    protected final String callbackParamName;
    private final String callbackScheme;
    private final String callbackHost;
    private final String callbackPath;
    /**
     * Non-null while a login waits for its result; this is what makes isBusy true.
     */
    private LoginProvider.CompletionHandler pendingCompletion;

    public WebLoginProvider(BoltConfig.WebAuthConfig authConfig) {
        signInUri = uriFromURL(authConfig.signInURL);
        requiredAuthUri = uriFromURL(authConfig.requiredAuthURL);
        registerUri = uriFromURL(authConfig.registerURL);
        callbackScheme = authConfig.callbackScheme;
        callbackHost = authConfig.callbackHost;
        callbackPath = authConfig.callbackPath;
        callbackParamName = authConfig.callbackParamName;
    }

    private static Uri uriFromURL(URL url) {
        return url == null ? null : Uri.parse(url.toExternalForm());
    }

    public boolean isBusy() {
        return pendingCompletion != null;
    }

    /**
     * Opens the page for the session type (falling back to the sign-in page when no required-auth
     * or register page is configured). Returns null: the login runs outside the app's navigation.
     */
    @Override
    public NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, LoginProvider.CompletionHandler completionHandler) {
        if (isBusy()) {
            // A second login is refused at once, and the one already running carries on.
            completionHandler.run(null, new Exception("busy"));
            return null;
        }

        Uri loginUri = signInUri;
        // For example, a register session with no register page opens signInUri instead.
        if (authSessionType == PugpigAuthorisation.AuthSessionType.requiredAuth && !isEmpty(requiredAuthUri)) {
            loginUri = requiredAuthUri;
        } else if (authSessionType == PugpigAuthorisation.AuthSessionType.register && !isEmpty(registerUri)) {
            loginUri = registerUri;
        }

        if (isEmpty(loginUri)) {
            completionHandler.run(null, new Exception("No login page configured"));
            return null;
        }

        pendingCompletion = completionHandler;
        // Static so that the activity, which holds no reference to this provider, can reach it.
        pendingProvider = this;

        Activity activity = App.foregroundActivity();
        // With no foreground activity, the app context is used and createStartIntent adds
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = activity != null ? activity : App.getContext();
        Intent intent = WebLoginProviderManagementActivity.createStartIntent(context, loginUri);
        context.startActivity(intent);
        return null;
    }

    private static boolean isEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    /**
     * True for the configured callback: same scheme, and same host and path where those are set.
     */
    public boolean isRedirectUrl(Uri uri) {
        // The scheme is required and compared without regard to case.
        if (uri == null || TextUtils.isEmpty(callbackScheme) || !callbackScheme.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if (!TextUtils.isEmpty(callbackHost) && !callbackHost.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        return TextUtils.isEmpty(callbackPath) || trimSlashes(callbackPath).equals(trimSlashes(uri.getPath()));
    }

    private static String trimSlashes(String path) {
        if (path == null) return "";
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }

    /**
     * Turns the redirect into a token (or an error) for the handler.
     */
    protected abstract void continueWithCallbackUrl(String url, LoginProvider.CompletionHandler completionHandler);

    /**
     * Ends the pending web login: with the redirect, with null when the user came back without
     * one (cancelled), or with the error that stopped the page from opening. The provider stays
     * busy until its handler has the result.
     */
    static void finishPendingLogin(Uri redirect, Exception error) {
        WebLoginProvider provider = pendingProvider;
        // When nothing is pending, for example on a repeated resume, the call does nothing.
        if (provider == null || provider.pendingCompletion == null) return;
        // The static is cleared at once, so a second call is ignored. pendingCompletion stays set
        // until the result reaches the handler.
        pendingProvider = null;
        LoginProvider.CompletionHandler completionHandler = provider.pendingCompletion;
        // The subclass may call this later; clearing it first keeps the provider busy until the
        // handler runs.
        LoginProvider.CompletionHandler finishing = (token, e) -> {
            provider.pendingCompletion = null;
            completionHandler.run(token, e);
        };

        if (error != null) {
            finishing.run(null, error);
        } else if (redirect == null || !provider.isRedirectUrl(redirect)) {
            finishing.run(null, new CancelledException());
        } else {
            provider.continueWithCallbackUrl(redirect.toString(), finishing);
        }
    }
}
