/*
 * Subclasses implement only onAnimationFinish, which onAnimationEnd calls; the other three
 * callbacks are left empty, and a cancel relies on Android calling end afterwards.
 */
package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;

/**
 * An animator listener for code that only needs to know when an animation is over, whether it
 * ended or was cancelled.
 */
public abstract class AnimatorListener implements Animator.AnimatorListener {

    public abstract void onAnimationFinish();

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Also called after a cancel, so a cancelled animation finishes once.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinish();
    }

    /**
     * Left empty so that a cancel and the end that follows it give one onAnimationFinish, not two.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
