/*
 * Both conversions read the app context's current display metrics on each call and scale through
 * TypedValue.applyDimension.
 */
package com.altero.pugpigbolt.ui.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.altero.pugpigbolt.App;

/**
 * Converts density-independent sizes to pixels on this device's screen.
 */
public class Display {

    public static int dpToPixels(int dp) {
        // Rounded to the nearest pixel: at density 2.625, 10dp gives 26.25 and becomes 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics()));
    }

    /**
     * Follows the user's font size setting as well as the screen density.
     */
    public static float spToPixels(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics());
    }

    private static DisplayMetrics displayMetrics() {
        return App.getContext().getResources().getDisplayMetrics();
    }
}
