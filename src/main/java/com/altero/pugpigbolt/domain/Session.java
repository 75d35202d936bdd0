/*
 * Tracks a session id from foreground and background transitions reported by an activity lifecycle
 * callback. Each foreground broadcasts ApplicationForegrounded; after more than the session
 * timeout in the background, the session is reset, which renews the id, updates the catalog feed
 * and broadcasts SessionExpired. Callers keep the value from getSessionId and pass it to isExpired
 * later.
 */
package com.altero.pugpigbolt.domain;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppComponentCallbacks;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Date;

/**
 *
 * Tracks a user session, driven by the application's activity lifecycle callbacks.
 *
 */
public class Session {

    /**
     * 1800000 ms is 30 minutes in the background before a session expires.
     */
    private static final long SESSION_TIMEOUT = 1800000L;
    /**
     * 15000 ms, so state checks run at most once every 15 seconds after the first foreground.
     */
    private static final long STATECHECK_TIMEOUT = 15000L;

    private boolean isFirstForeground = true;
    /**
     * Set at construction, so a first foreground soon after startup does not reset the session.
     */
    private long epochAppWentToBackground = new Date().getTime();
    private long epochLastStateCheck = new Date().getTime();

    private long sessionId = epochAppWentToBackground;

    private final LocalBroadcastManager localBroadcastManager;

    public Session(Context applicationContext, final LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;

        Application app = (Application) applicationContext.getApplicationContext();

        app.registerComponentCallbacks(new AppComponentCallbacks());
        app.registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(new IRunnableWith<Boolean>() {
            @Override
            public void run(Boolean bool) {
                // True is handled as a foreground transition, false as a background one.
                if (bool) {
                    AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);

                    long now = new Date().getTime();
                    if (now - epochAppWentToBackground > SESSION_TIMEOUT) {
                        reset();
                    }

                    if (isFirstForeground || now - epochLastStateCheck > STATECHECK_TIMEOUT) {
                        epochLastStateCheck = now;
                        // The first foreground skips the catalog update and only schedules the
                        // properties update and verifies subscriptions.
                        if (!isFirstForeground) {
                            App.getCatalogFeed().update();
                        }
                        UpgradeCheck.schedulePropertiesUpdate();
                        App.getAuth().verifySubscriptions();
                    }
                    isFirstForeground = false;
                } else {
                    epochAppWentToBackground = new Date().getTime();
                }
            }
        }));
    }

    private void reset() {
        sessionId = new Date().getTime();
        App.getCatalogFeed().update();

        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * An id taken at time 1000 is reported expired once a reset sets the id to any other time.
     */
    public boolean isExpired(long sessionId) {
        return this.sessionId != sessionId;
    }
}
