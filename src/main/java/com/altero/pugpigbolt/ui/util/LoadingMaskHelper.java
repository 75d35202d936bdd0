/*
 * show puts the mask up at full opacity at once, hide fades it out and then removes it from
 * layout, and destroy drops the view. Each call first cancels any running fade, so the last call
 * wins, and the fade's end listener checks the alpha before hiding.
 */
package com.altero.pugpigbolt.ui.util;

import android.view.View;

/**
 * Covers content with a plain view in the screen's background colour while it loads, and fades
 * the cover away when it is ready.
 */
public class LoadingMaskHelper {

    private static final long FadeDuration = 250;

    private View mask;

    public LoadingMaskHelper(View mask, int colour) {
        this.mask = mask;
        mask.setBackgroundColor(colour);
    }

    public void show() {
        if (mask == null) {
            return;
        }
        // A fade cancelled here leaves a non-zero alpha, which the hide listener reads as a reason
        // to keep the mask.
        mask.animate().cancel();
        mask.setAlpha(1f);
        mask.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // A mask that is already gone or hidden is not faded again.
        if (mask == null || mask.getVisibility() != View.VISIBLE) {
            return;
        }
        final View fading = mask;
        fading.animate().cancel();
        fading.animate().alpha(0f).setDuration(FadeDuration).setListener(new AnimatorListener() {
            @Override
            public void onAnimationFinish() {
                // A show() during the fade cancels it and must leave the mask up.
                if (fading.getAlpha() == 0f) {
                    fading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Stops any fade and lets go of the view; later calls do nothing.
     */
    public void destroy() {
        if (mask != null) {
            mask.animate().cancel();
            mask.animate().setListener(null);
            mask = null;
        }
    }
}
