/*
 * Each Action becomes an intent action string, and both sending and receiving use that same
 * string. register() keys a new receiver's handlers by those strings and builds its IntentFilter
 * from the keys. It then registers the receiver with the process-wide LocalBroadcastManager. The
 * caller keeps the returned receiver and must call unregister() on it to stop handling.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's local broadcasts. Each Action is sent with an optional Bundle of extras and handled
 * by the receivers registered for it, on the main thread.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    public enum Action {
        AppIsReady,
        ApplicationForegrounded,
        AuthorisationUpdated,
        EditionUpdate,
        KeyStoreWritten,
        SavedTimelineUpdated,
        SessionExpired,
        StoryMarkedRead,
        TextSizeChanged;

        /**
         * The class-name prefix gives each action a distinct string. For example, TextSizeChanged
         * becomes the prefix followed by "TextSizeChanged".
         */
        String intentAction() {
            return "com.altero.pugpigbolt.android.AppBroadcastReceiver." + name();
        }
    }

    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Keyed by the intent action string rather than by Action, so onReceive can look up
     * intent.getAction() directly.
     */
    private final Map<String, IRunnableWith<Bundle>> handlers = new HashMap<>();

    private AppBroadcastReceiver(LocalBroadcastManager localBroadcastManager, Map<Action, IRunnableWith<Bundle>> handlers) {
        this.localBroadcastManager = localBroadcastManager;
        for (Map.Entry<Action, IRunnableWith<Bundle>> entry : handlers.entrySet()) {
            this.handlers.put(entry.getKey().intentAction(), entry.getValue());
        }
    }

    public static void sendBroadcast(LocalBroadcastManager localBroadcastManager, Action action, @Nullable Bundle extras) {
        Intent intent = new Intent(action.intentAction());
        if (extras != null) {
            intent.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shorthand for a receiver that handles a single action.
     */
    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> handler) {
        Map<Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
        handlers.put(action, handler);
        return register(context, handlers);
    }

    /**
     * Stays registered until unregister() is called.
     */
    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> handlers) {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(LocalBroadcastManager.getInstance(context), handlers);
        IntentFilter filter = new IntentFilter();
        // The filter lists exactly the mapped actions, so an empty map registers a receiver that
        // gets nothing.
        for (String intentAction : receiver.handlers.keySet()) {
            filter.addAction(intentAction);
        }
        receiver.localBroadcastManager.registerReceiver(receiver, filter);
        return receiver;
    }

    public void unregister() {
        localBroadcastManager.unregisterReceiver(this);
    }

    /**
     * A broadcast sent without extras reaches its handler as an empty Bundle.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        IRunnableWith<Bundle> handler = handlers.get(intent.getAction());
        if (handler != null) {
            Bundle extras = intent.getExtras();
            // Handlers never get null, so they can read extras without checking first.
            handler.run(extras != null ? extras : new Bundle());
        }
    }
}
