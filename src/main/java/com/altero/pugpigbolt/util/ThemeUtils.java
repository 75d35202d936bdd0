/*
 * Applies theme colours and title settings to single views: the thumb and track tints of a switch,
 * the window status bar with a contrasting icon colour, and the toolbar title shown as text or as
 * a logo. Each method acts only on the views it is given and keeps no state between calls.
 */
package com.altero.pugpigbolt.util;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;

public class ThemeUtils {

    /**
     * A ColorStateList uses the first row that matches the view's state, so these four rows cover
     * every enabled and checked combination. Colour arrays passed with it must follow the same row
     * order.
     */
    private static final int[][] ENABLED_CHECKED_STATES = new int[][]{
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public static void themeSwitch(SwitchCompat switchCompat, Integer branding, Integer background) {
        // Missing colours fall back to opaque white.
        final int colorOn =    branding   != null? branding   : 0xFFFFFFFF;
        final int colorOff =   background != null? background : 0xFFFFFFFF;
        final int thumbOn =   colorOn;
        final int thumbOff =  colorOff;
        // The track is the thumb colour at half alpha, so 0xFF2196F3 becomes 0x802196F3.
        final int trackOn =   ColorUtils.setAlphaComponent(colorOn,  0x80);
        final int trackOff =  ColorUtils.setAlphaComponent(colorOff, 0x80);

        // The disabled rows reuse the enabled colours, so disabling the switch leaves its tint
        // unchanged.
        switchCompat.setThumbTintList(new ColorStateList(ENABLED_CHECKED_STATES, new int[]{thumbOn, thumbOff, thumbOn, thumbOff}));
        switchCompat.setTrackTintList(new ColorStateList(ENABLED_CHECKED_STATES, new int[]{trackOn, trackOff, trackOn, trackOff}));
    }

    /**
     * Set the status bar colour, and set its font colour to be light or dark, depending on readability considerations.
     */
    public static void themeStatusBar(final Window window, final int color) {
        window.setStatusBarColor(color);
        final View decorView = window.getDecorView();
        // Reading the flags first and changing one bit keeps any other visibility flags already
        // set on the decor view.
        int systemUiVisibility = decorView.getSystemUiVisibility();
        if (ColourUtils.isLightColor(color)) {
            // dark status bar font
            systemUiVisibility = systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        else {
            // light status bar font
            systemUiVisibility = systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

    public static void applyToolbarTitleMode(BoltTheme.ToolbarTitleMode toolbarTitleMode, FrameLayout toolbarLogoFrameLayout, MaterialToolbar toolbar, Drawable toolbarLogoDrawable, String decoratedTitle, Typeface titleFont) {
        // The none mode leaves the toolbar untouched; the logo frame is used only in image mode.
        switch (toolbarTitleMode) {
            case none:
                break;
            case text:
                MaterialToolbarExtKt.setTitle(toolbar, decoratedTitle, titleFont);
                break;
            case image:
                if (toolbarLogoDrawable == null) {
                    // backup plan - since were in image mode but we have no drawable, shove the text in.
                    MaterialToolbarExtKt.setTitle(toolbar, decoratedTitle, titleFont);
                } else {
                    MaterialToolbarExtKt.setLogoForToolbarCustomView(toolbarLogoFrameLayout, toolbarLogoDrawable);
                }
                break;
            default:
                // Thrown for any enum constant not handled above.
                throw new IllegalArgumentException("Unhandled switch case");
        }
    }
}
