/*
 * Reads screen and network state fresh on every call, from the context's resources and the
 * ConnectivityManager, and caches nothing. The results therefore follow rotations and network
 * changes as they happen. Holding the application context means a Device never keeps an activity
 * alive.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device's screen, orientation and network connection.
 */
public class Device {

    public enum OrientationState { Portrait, Landscape }

    public enum ConnectivityState { Offline, WiFi, Cellular, Other }

    /**
     * Worked out once at class load, and compared without regard to case.
     */
    public static final boolean isAmazonDevice = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

    private final Context context;

    public Device(Context context) {
        // Falls back to the given context only when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Pixels per dp.
     */
    public float density() {
        return displayMetrics().density;
    }

    public int getScreenWidth() {
        // Width in the current orientation, so it swaps with the height on rotation; the major and
        // minor sizes do not.
        return displayMetrics().widthPixels;
    }

    /**
     * The longer side of the screen, in pixels.
     */
    public int getScreenMajorSize() {
        DisplayMetrics metrics = displayMetrics();
        // For example, a 1080×2400 screen gives 2400 here and 1080 from getScreenMinorSize, in
        // either orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The shorter side of the screen, in pixels.
     */
    public int getScreenMinorSize() {
        DisplayMetrics metrics = displayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public OrientationState getOrientationState() {
        // Any orientation other than landscape, including undefined, counts as Portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? OrientationState.Landscape : OrientationState.Portrait;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = activeNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public ConnectivityState getConnectivityState() {
        NetworkInfo networkInfo = activeNetworkInfo();
        // No active network, or one not yet connected, counts as Offline.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return ConnectivityState.Offline;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectivityState.WiFi;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectivityState.Cellular;
            // Ethernet and other transport types that are neither Wi-Fi nor mobile land here.
            default:
                return ConnectivityState.Other;
        }
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    private NetworkInfo activeNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager leaves no network info, which callers treat as offline.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
