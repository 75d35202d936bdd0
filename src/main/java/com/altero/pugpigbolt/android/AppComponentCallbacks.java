/*
 * Logs the system's memory callbacks through App's log and ignores configuration changes.
 */
package com.altero.pugpigbolt.android;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

/**
 * Records the system's memory warnings in the app log.
 */
public class AppComponentCallbacks implements ComponentCallbacks2 {

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        App.getLog().w("Low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        // The raw ComponentCallbacks2 trim level is logged as a number, at debug level.
        App.getLog().d("Trim memory, level %d", level);
    }
}
