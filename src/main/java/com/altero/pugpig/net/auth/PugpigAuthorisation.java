/*
 * Every route to a token ends in the same place. A provider token or a sign_in reply is stored
 * with setActiveToken and then checked by verifySubscription. A token the server rejects is
 * renewed at most once before the user is signed out. Each outcome finishes in
 * sendPendingLoginNotification, which hands the result once to the waiting handler and broadcasts
 * the change. Every setter writes its field to UserDefaults at once, under keys built from name,
 * so initWithName must run before anything else. Server replies and provider callbacks are posted
 * to the main thread, so state is only changed there.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.navigation.NavDirections;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The publisher's sign-in service for one configured provider (the main third-party login, or
 * vouchers in the subclass). It signs in with the subscriber's fields or a web-login token,
 * verifies the subscription, renews the token, posts store receipts, and keeps the resulting state
 * across restarts.
 *
 * Every endpoint answers with one JSON object (UTF-8), whatever the HTTP status; every request ends
 * in "&uuid=<device id>":
 * <pre>
 * GET  sign_in/?&lt;field&gt;=&lt;value&gt;&amp;...      {"token": "&lt;access token&gt;"}  or  {"message": "&lt;why not&gt;"}
 * GET  renew_token/?token=&lt;token&gt;            {"token": "&lt;new access token&gt;"}  or  {"message": "&lt;why not&gt;"}
 * GET  verify_subscription/?token=&lt;token&gt;    {"status": "active" | "inactive" | "expired" | "invalid",
 *                                          "message": "&lt;subscription text&gt;",            (optional)
 *                                          "issues": ["&lt;feed id&gt;", ...],                 (optional: grants only these)
 *                                          "userinfo": {"&lt;schema URL&gt;": "&lt;value&gt;", ...}} (optional)
 * POST receipt_postback_googleplay/  form token=&lt;token&gt;&amp;receipts=&lt;JSON array of receipts&gt;
 *                                         {} on success, or {"error": "&lt;message&gt;"}
 * </pre>
 * "invalid", or a reply without a status, means the token is no longer accepted: it is renewed
 * once, and the user is signed out if that fails. A sign-in or renew reply without a token is a
 * refusal, its "message" (or "error") the reason shown.
 */
public class PugpigAuthorisation implements Authorisation {

    /**
     * Chooses the web page a provider opens; providers fall back to the sign-in page when the
     * chosen one is not configured.
     */
    public enum AuthSessionType {
        signIn,
        requiredAuth,
        register
    }

    /**
     * Receives null on success, or the AuthError that ended the login.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    /**
     * One of the two arguments is null: either the parsed reply, or the error (a malformed URL, a
     * transport failure, or a body that is not a JSON object).
     */
    interface ReplyHandler {
        void run(JSONObject reply, Exception error);
    }

    /**
     * Together with name and a field, this gives per-provider keys: name "main" and field "state"
     * give "com.altero.pugpig.net.auth.PugpigAuthorisation.main.state".
     */
    private static final String KeyPrefix = "com.altero.pugpig.net.auth.PugpigAuthorisation.";
    /**
     * Back-off applied by updateSubscriptionStateIfPossible after a network failure, measured on
     * the elapsed-realtime clock.
     */
    private static final long RetryAfterFailureMillis = 60 * 1000;

    /**
     * Null means the native sign-in form. A provider that is also a RenewProvider takes over token
     * renewal as well.
     */
    public LoginProvider loginProvider;
    /**
     * Full URL the receipts are posted to; while it is empty, linkTokenAndReceiptWithServer always
     * fails.
     */
    public String registerReceiptEndpoint;
    public String name;

    /**
     * Set only by initWithName; until then logins return null and background updates are skipped.
     */
    protected boolean enabled;
    /**
     * Fields from the sign-in form, read by getAuthToken to build the sign_in query; logout clears
     * them.
     */
    protected Dictionary subscriberData;
    /**
     * Non-empty means signed in. It is persisted inside the "state" record together with the
     * subscription message.
     */
    protected String activeToken;
    protected boolean subscriptionActive;
    protected String activeSubscriptionMessage;
    protected Dictionary activeUserInfo;
    /**
     * Null or empty means there are no per-issue grants, and access follows subscriptionActive
     * alone.
     */
    protected ArrayList<String> allowedIssues;
    /**
     * Set while a login is in progress and consumed exactly once by sendPendingLoginNotification.
     * While it is set, background updates are skipped.
     */
    protected PugpigAuthorisationLoginCompletionHandler pendingLoginCompletion;

    /**
     * Each format has one %s. It takes the encoded query for sign_in, and the encoded token for
     * renew_token and verify_subscription.
     */
    private String signInUrlFormat;
    private String renewUrlFormat;
    private String verifyUrlFormat;
    /**
     * Appended verbatim after the %s substitution and to the receipt form, so its text (such as
     * "&uuid=...") must bring its own separator.
     */
    private String defaultParams = "";
    /**
     * Seconds on the elapsed-realtime clock at the last network failure; 0 means no back-off.
     */
    private float lastUpdateFailedTimestamp;
    private final UserDefaults userDefaults = new UserDefaults();
    /**
     * Shared by all instances and used to move every reply and provider callback onto the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The state has been kept in one form since this class was written, so an authorisation never
     * has an older form to move.
     */
    public static void migratePublishAuthorisation(String name) {
    }

    /**
     * Null becomes "", so concatenating it into a URL never inserts the text "null".
     */
    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams == null ? "" : defaultParams;
    }

    /**
     * The URL formats take the query (sign in) or the token (renew, verify) as their one %s. The
     * last argument is unused.
     */
    public void initWithName(String name, String signInUrlFormat, String renewUrlFormat, String verifyUrlFormat, String unused) {
        // name is set first because every key() call below depends on it.
        this.name = name;
        this.signInUrlFormat = signInUrlFormat;
        this.renewUrlFormat = renewUrlFormat;
        this.verifyUrlFormat = verifyUrlFormat;
        this.enabled = true;

        // Token and message are restored from one shared record; the other three fields each have
        // their own key.
        Dictionary state = userDefaults.stringKeyValueDictionaryForKey(key("state"));
        if (state != null) {
            activeToken = (String) state.objectForKey("token");
            activeSubscriptionMessage = (String) state.objectForKey("message");
        }
        subscriptionActive = userDefaults.boolForKey(key("subscriptionActive"));
        allowedIssues = userDefaults.stringsForKey(key("issues"));
        activeUserInfo = userDefaults.stringKeyValueDictionaryForKey(key("userinfo"));
    }

    private String key(String field) {
        return KeyPrefix + name + "." + field;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BoltConfig.AuthConfig getAuthConfig() {
        return App.getConfig().getAuthConfigForKey(name);
    }

    /**
     * Only whether a token is held; the subscription may still be inactive or expired.
     */
    public boolean hasLoggedIn() {
        return !TextUtils.isEmpty(activeToken);
    }

    public String activeToken() {
        return activeToken;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return hasLoggedIn() && subscriptionActive;
    }

    public boolean hasIssueGrants() {
        return allowedIssues != null && !allowedIssues.isEmpty();
    }

    /**
     * With issue grants, only the granted ids; otherwise everything while the subscription is
     * active.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        if (!hasLoggedIn()) return false;
        // With grants ["a","b"], "a" is purchased and "c" is not, even while the subscription is
        // active.
        if (hasIssueGrants()) return allowedIssues.contains(productIdentifier);
        return subscriptionActive;
    }

    public String subscriptionMessage() {
        return activeSubscriptionMessage;
    }

    @Override
    public Dictionary userInfo() {
        // Never null: when nothing is stored, callers get an empty dictionary.
        return activeUserInfo != null ? activeUserInfo : new Dictionary();
    }

    public boolean isRedirectUrl(Uri uri) {
        // Only web providers can claim a redirect; native and other providers never match.
        return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).isRedirectUrl(uri);
    }

    /**
     * The native form (no login provider) is the sign-in screen, which calls back through
     * loginWithSubscriberData. A login provider gets the token itself; it is then verified here
     * and the handler told. Null when this authorisation is not configured.
     */
    public NavDirections loginNavDirection(AuthSessionType authSessionType, PugpigAuthorisationLoginCompletionHandler completionHandler) {
        if (!enabled) return null;
        if (loginProvider == null) return NavGraphDirections.actionGlobalSignIn();

        // The provider may answer on any thread, so the whole outcome is handled on the main
        // thread.
        return loginProvider.loginWithCompletionHandler(authSessionType, (token, error) -> mainHandler.post(() -> {
            // A failure here leaves the stored sign-in untouched and reports code -1, wrapping
            // whatever error the provider gave.
            if (error != null || TextUtils.isEmpty(token)) {
                if (completionHandler != null) completionHandler.run(errorForErrorCode(-1, error, null));
                return;
            }
            // The handler is stored only once a token exists, so the verification below is what
            // answers it.
            pendingLoginCompletion = completionHandler;
            // Clears the back-off so that an earlier network failure does not hold back the
            // updates that follow this login.
            setLastUpdateFailedTimestamp(0.0f);
            // Stored before verifying, because the verify URL is built from activeToken.
            setActiveToken(token);
            // true allows one renewal if the server calls the new token invalid.
            verifySubscription(true);
        }));
    }

    public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler completionHandler) {
        this.subscriberData = subscriberData;
        pendingLoginCompletion = completionHandler;
        setLastUpdateFailedTimestamp(0.0f);

        // With no fields there is no request. The handler is answered from the current state:
        // success if a token is already held, otherwise error -7.
        if (subscriberData != null && subscriberData.count() != 0) {
            getAuthToken();
        } else {
            sendPendingLoginNotification();
        }
    }

    /**
     * Re-verifies a signed-in user, unless a login is under way or the last update failed less
     * than a minute ago.
     */
    public void updateSubscriptionStateIfPossible() {
        if (!enabled || !hasLoggedIn() || pendingLoginCompletion != null) return;
        // The timestamp is in seconds, so it is scaled to milliseconds. After a failure at 500 s,
        // a call at 530000 ms is skipped (30000 < 60000), while one at 560001 ms goes ahead.
        if (lastUpdateFailedTimestamp > 0 && SystemClock.elapsedRealtime() - (long) (lastUpdateFailedTimestamp * 1000) < RetryAfterFailureMillis) return;
        verifySubscription(true);
    }

    public void logout() {
        subscriberData = null;
        clearState();
        // clearState has already persisted empty values; only a userinfo change is announced here,
        // not a login change.
        broadcast(ChangeType.userinfo);
    }

    /**
     * Posts the store receipts with the token to the receipt endpoint, then refreshes the
     * subscription; onComplete gets null or the error (the server's message).
     */
    public void linkTokenAndReceiptWithServer(String receipts, IRunnableWith<Exception> onComplete) {
        // In this case onComplete runs at once, on the calling thread.
        if (TextUtils.isEmpty(registerReceiptEndpoint) || !hasLoggedIn()) {
            onComplete.run(new Exception("Not signed in"));
            return;
        }
        // Token and receipts are percent-encoded form values; defaultParams is appended as it
        // stands.
        String form = "token=" + Uri.encode(activeToken) + "&receipts=" + Uri.encode(receipts) + defaultParams;
        request(registerReceiptEndpoint, form.getBytes(StandardCharsets.UTF_8), (reply, error) -> {
            // An "error" field fails the call even on a successful HTTP exchange, since every
            // endpoint answers with JSON.
            String message = reply == null ? null : JSONUtils.string(reply, "error");
            if (error != null) {
                onComplete.run(error);
            } else if (!TextUtils.isEmpty(message)) {
                onComplete.run(new Exception(message));
            } else {
                // onComplete runs before the refresh. The refresh itself is skipped during a login
                // or within the back-off minute.
                onComplete.run(null);
                updateSubscriptionStateIfPossible();
            }
        });
    }

    protected AuthError errorForErrorCode(int code, Exception originalError, String customMessage) {
        // An empty custom message is stored as null, so callers only need to check for null.
        return new AuthError(code, originalError, TextUtils.isEmpty(customMessage) ? null : customMessage);
    }

    private AuthError errorForException(Exception e) {
        // Code -2 marks transport failures (IOException); anything else, such as unparseable JSON
        // or a bad URL, gets -1.
        return errorForErrorCode(e instanceof IOException ? -2 : -1, e, null);
    }

    /**
     * Seconds on the elapsed-time clock; 0 clears it.
     */
    protected void setLastUpdateFailedTimestamp(float timestamp) {
        lastUpdateFailedTimestamp = timestamp;
    }

    /**
     * Signs in with the subscriber data, then verifies the new token.
     */
    protected void getAuthToken() {
        // Every subscriber field becomes one encoded pair, in the map's iteration order; {"email":
        // "a b"} gives "email=a%20b".
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : Dictionary.toStringMap(subscriberData).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(Uri.encode(field.getKey())).append('=').append(Uri.encode(field.getValue()));
        }

        request(String.format(signInUrlFormat, query) + defaultParams, null, (reply, error) -> {
            if (error != null) {
                // A transport failure leaves any earlier sign-in as it was and only reports the
                // error.
                sendPendingLoginNotification(errorForException(error));
                return;
            }
            String token = JSONUtils.string(reply, "token");
            if (TextUtils.isEmpty(token)) {
                // A refusal wipes any previous sign-in before reporting -7 with the server's
                // message or error text.
                clearState();
                sendPendingLoginNotification(errorForErrorCode(-7, null, refusal(reply)));
                return;
            }
            setActiveToken(token);
            verifySubscription(true);
        });
    }

    private void verifySubscription(boolean renewIfInvalid) {
        request(String.format(verifyUrlFormat, Uri.encode(activeToken)) + defaultParams, null, (reply, error) -> {
            if (error != null) {
                // Offline: the last known state stays
                setLastUpdateFailedTimestamp(SystemClock.elapsedRealtime() / 1000f);
                sendPendingLoginNotification(errorForException(error));
                return;
            }

            String status = JSONUtils.string(reply, "status");
            String message = JSONUtils.string(reply, "message");
            // A reply with no status is handled exactly like "invalid".
            if (TextUtils.isEmpty(status) || "invalid".equals(status)) {
                // The first verification may renew. The one after a renewal passes false, so a
                // second rejection signs the user out instead of looping.
                if (renewIfInvalid) {
                    renewToken();
                } else {
                    signedOutByServer(message);
                }
                return;
            }

            // A snapshot taken before the overwrite, so a userinfo broadcast is sent only when the
            // content really changes.
            Map<String, String> oldUserInfo = Dictionary.toStringMap(activeUserInfo);
            // "inactive" and "expired" keep the token but mark the subscription inactive.
            setSubscriptionActive("active".equals(status));
            setActiveSubscriptionMessage(TextUtils.isEmpty(message) ? null : message);
            // If the key is present, its list replaces the grants; an empty list counts as no
            // grants. If the key is absent, the grants are cleared.
            setAllowedIssues(reply.has("issues") ? JSONUtils.getStringArrayList(reply.optJSONArray("issues")) : null);
            setActiveUserInfo(dictionaryFromJSON(reply.optJSONObject("userinfo")));

            // The subscription broadcast is always sent. The userinfo broadcast is sent only when
            // the string maps differ.
            broadcast(ChangeType.subscribe);
            if (!oldUserInfo.equals(Dictionary.toStringMap(activeUserInfo))) {
                broadcast(ChangeType.userinfo);
            }
            // "expired" is saved like any other status but is reported to the login handler as
            // error -4 with the server's message.
            sendPendingLoginNotification("expired".equals(status) ? errorForErrorCode(-4, null, message) : null);
        });
    }

    private void renewToken() {
        // The provider's own renewal result is posted to the main thread; the endpoint path
        // already arrives there through request.
        if (loginProvider instanceof RenewProvider) {
            ((RenewProvider) loginProvider).renewTokenWithCompletionHandler(name,
                (token, errorMessage, error) -> mainHandler.post(() -> tokenRenewed(token, errorMessage, error)));
        } else {
            request(String.format(renewUrlFormat, Uri.encode(activeToken)) + defaultParams, null, (reply, error) ->
                tokenRenewed(reply == null ? null : JSONUtils.string(reply, "token"), refusal(reply), error));
        }
    }

    private static String refusal(JSONObject reply) {
        if (reply == null) return null;
        String message = JSONUtils.string(reply, "message");
        return TextUtils.isEmpty(message) ? JSONUtils.string(reply, "error") : message;
    }

    private void tokenRenewed(String token, String errorMessage, Exception error) {
        // Only transport failures keep the token and start the back-off. Any other failure, such
        // as a JSON error, arrives with no token and signs the user out.
        if (error instanceof IOException) {
            setLastUpdateFailedTimestamp(SystemClock.elapsedRealtime() / 1000f);
            sendPendingLoginNotification(errorForException(error));
        } else if (TextUtils.isEmpty(token)) {
            signedOutByServer(errorMessage);
        } else {
            setActiveToken(token);
            // false, so a renewed token that is rejected again ends in sign-out instead of another
            // renewal.
            verifySubscription(false);
        }
    }

    private void signedOutByServer(String message) {
        clearState();
        broadcast(ChangeType.login);
        // The message may be null when the server gave none; errorForErrorCode keeps it null.
        sendPendingLoginNotification(errorForErrorCode(-7, null, message));
    }

    /**
     * Tells the pending login handler: success when signed in, a sign-in failure otherwise.
     */
    protected void sendPendingLoginNotification() {
        // Used when no request was made, so the outcome is read from the token already held.
        sendPendingLoginNotification(hasLoggedIn() ? null : errorForErrorCode(-7, null, null));
    }

    private void sendPendingLoginNotification(AuthError error) {
        // The handler is taken and cleared before it runs, so a handler that starts a new login
        // can set a fresh one.
        PugpigAuthorisationLoginCompletionHandler completionHandler = pendingLoginCompletion;
        pendingLoginCompletion = null;
        if (completionHandler != null) {
            // A login broadcast is sent only when a handler was waiting; background updates
            // announce themselves through their own broadcasts.
            broadcast(ChangeType.login);
            completionHandler.run(error);
        }
    }

    private void clearState() {
        // Each setter persists at once, so the combined token/message record is written twice
        // here.
        setActiveToken(null);
        setSubscriptionActive(false);
        setActiveSubscriptionMessage(null);
        setAllowedIssues(null);
        setActiveUserInfo(null);
    }

    /**
     * Token and message share one stored record, so this setter rewrites both.
     */
    protected void setActiveToken(String activeToken) {
        this.activeToken = activeToken;
        saveState();
    }

    protected void setSubscriptionActive(boolean subscriptionActive) {
        this.subscriptionActive = subscriptionActive;
        userDefaults.setBool(subscriptionActive, key("subscriptionActive"));
    }

    protected void setActiveSubscriptionMessage(String activeSubscriptionMessage) {
        this.activeSubscriptionMessage = activeSubscriptionMessage;
        saveState();
    }

    protected void setAllowedIssues(ArrayList<String> allowedIssues) {
        this.allowedIssues = allowedIssues;
        userDefaults.setObject(allowedIssues, key("issues"));
    }

    protected void setActiveUserInfo(Dictionary activeUserInfo) {
        this.activeUserInfo = activeUserInfo;
        userDefaults.setObject(activeUserInfo, key("userinfo"));
    }

    /**
     * Rewrites the whole record from the current fields; setActiveToken and
     * setActiveSubscriptionMessage both depend on it.
     */
    private void saveState() {
        Dictionary state = new Dictionary();
        state.setObject(activeToken, "token");
        state.setObject(activeSubscriptionMessage, "message");
        userDefaults.setObject(state, key("state"));
    }

    private static Dictionary dictionaryFromJSON(JSONObject json) {
        // A missing "userinfo" object gives null, which clears the stored info; userInfo() then
        // returns an empty dictionary.
        if (json == null) return null;
        Dictionary dictionary = new Dictionary();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is read through JSONUtils.string with a null default, so every entry is
            // kept as a string.
            dictionary.setObject(JSONUtils.string(json, key, null), key);
        }
        return dictionary;
    }

    private void broadcast(ChangeType type) {
        Bundle bundle = new Bundle();
        // Receivers get the provider name and the kind of change.
        bundle.putString("provider", name);
        bundle.putSerializable("type", type);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }

    /**
     * GET, or POST of a form when there is a body; the JSON reply arrives on the main thread.
     */
    static void request(String urlString, byte[] formBody, ReplyHandler replyHandler) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // A malformed URL is reported at once on the calling thread, not posted to the main
            // thread.
            replyHandler.run(null, e);
            return;
        }

        // Only the path is logged on failure, never the query.
        final String path = url.getPath();
        URLRequest request = new URLRequest(url);
        if (formBody != null) {
            request.setHTTPMethod("POST");
            request.setHTTPBody(formBody);
        }

        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                mainHandler.post(() -> {
                    if (error != null) {
                        App.getLog().d("Auth request %s failed: %s", path, error.getLocalizedMessage());
                        replyHandler.run(null, error);
                        return;
                    }
                    try {
                        // A null or empty body becomes "", which JSONObject rejects, so the
                        // handler gets a JSONException instead of an empty reply.
                        replyHandler.run(new JSONObject(data == null ? "" : new String(data, StandardCharsets.UTF_8)), null);
                    } catch (JSONException e) {
                        replyHandler.run(null, e);
                    }
                });
            }
        });
    }
}
