/*
 * Runs the browser round trip, using loginStarted as a two-step switch. The first resume opens the
 * login page in a Custom Tab. The next resume, whether caused by the redirect delivered through
 * onNewIntent or by the user simply coming back, passes the result to
 * WebLoginProvider.finishPendingLogin and closes the activity. loginStarted survives recreation,
 * so a recreated activity reports the result instead of opening the page again.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Hosts a web login: opens the login page in a browser tab, and when it is brought back, either by
 * the redirect (createResponseHandlingIntent) or by the user returning without one, hands the
 * outcome to the pending WebLoginProvider and closes.
 */
public class WebLoginProviderManagementActivity extends Activity {
    private static final String EXTRA_LOGIN_URI = "com.altero.pugpig.net.auth.WebLoginProviderManagementActivity.LOGIN_URI";
    private static final String KEY_LOGIN_STARTED = "loginStarted";

    private boolean loginStarted;

    static Intent createStartIntent(Context context, Uri loginUri) {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class);
        intent.putExtra(EXTRA_LOGIN_URI, loginUri.toString());
        // A start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createResponseHandlingIntent(Context context, Uri responseUri) {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class);
        intent.setData(responseUri);
        // These flags bring the existing instance to the front through onNewIntent instead of
        // stacking a new one above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored so that a recreation during the browser visit does not reopen the login page.
        loginStarted = savedInstanceState != null && savedInstanceState.getBoolean(KEY_LOGIN_STARTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume read the redirect's data instead of the original
        // start intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String loginUri = intent.getStringExtra(EXTRA_LOGIN_URI);

        // A response intent carries no login extra, so even a fresh instance goes straight to
        // reporting the result.
        if (!loginStarted && loginUri != null) {
            loginStarted = true;
            try {
                new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(loginUri));
            } catch (ActivityNotFoundException e) {
                // With no browser to open the page, the error is passed on so the provider is not
                // left waiting.
                WebLoginProvider.finishPendingLogin(null, e);
                finish();
            }
            return;
        }

        // Back from the browser: with the redirect as data, or with none when the user left
        WebLoginProvider.finishPendingLogin(intent.getData(), null);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOGIN_STARTED, loginStarted);
    }
}
