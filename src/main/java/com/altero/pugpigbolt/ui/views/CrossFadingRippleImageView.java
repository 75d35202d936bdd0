/*
 * Draws a foreground drawable, loaded from a resource in both constructors, over the image and
 * fades between images. Because the foreground is held in its own field, the overrides below
 * register it as a drawable callback, pass it the view's pressed and other states, size it to the
 * view, draw it after the image, and move its hotspot to the touch point. crossFadeTo swaps the
 * image content, either by blending two layers with a TransitionDrawable or by animating the whole
 * view's alpha.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.util.AnimatorListener;

/**
 * This class combines the functionality of two things - a container overlaid with a ripple
 * drawable to provide the user with feedback and an image view that cross-fades between images.
 */
public class CrossFadingRippleImageView extends AppCompatImageView {
    /**
     * Painted over the image in draw(). Every override in this class that touches it checks for
     * null first.
     */
    private Drawable foreground;

    public CrossFadingRippleImageView(Context context) {
        this(context, null);

        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ripple_image, getContext().getTheme()));
    }

    public CrossFadingRippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ripple_image, getContext().getTheme()));
    }

    @Override
    public void setForeground(@Nullable Drawable drawable) {
        // Passing the drawable already held returns early and skips re-registering it and the
        // extra layout pass.
        if (foreground == drawable) {
            return;
        }
        // Detaches the old drawable so it can no longer invalidate or schedule animations on this
        // view.
        if (foreground != null) {
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }

        foreground = drawable;

        if (drawable != null) {
            // With this view as callback and accepted by verifyDrawable, the drawable's own
            // invalidations repaint the view.
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        // The layout pass runs onMeasure, which gives the new drawable its bounds.
        requestLayout();
        invalidate();
    }

    public void crossFadeTo(Drawable drawable) {
        if (drawable == null) {
            // Null while visible fades the view to alpha 0 over 200 ms. The finish handler hides
            // it, clears the image and restores alpha 1 so the next show starts from a known
            // opacity.
            if (getVisibility() == VISIBLE) {
                animate().alpha(0f).setDuration(200).setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationFinish() {
                        setVisibility(INVISIBLE);
                        setImageDrawable(null);
                        setAlpha(1f);
                    }
                });
            }
            else {
                setAlpha(1f);
                setImageDrawable(null);
            }
        } else {
            Drawable d = getDrawable();

            if (getVisibility() == VISIBLE && d != null) {
                //Animating...
                Drawable[] drawables = new Drawable[2];
                // When the current image is a TransitionDrawable from an earlier fade, its second
                // layer (the image shown at the end) becomes the start layer, so layers never
                // nest. Fading A to B gives [A, B]; fading on to C gives [B, C].
                drawables[0] = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
                drawables[1] = drawable;

                TransitionDrawable td = new TransitionDrawable(drawables);
                setImageDrawable(td);
                // The top layer fades in over 200 ms while the view stays visible.
                td.startTransition(200);
                // Clears any listener left from an earlier fade-out and restores full opacity.
                animate().alpha(1f).setDuration(200).setListener(null);
            }
            else {
                // With the view hidden or empty there is nothing to blend from. The new image is
                // set directly, and the whole view fades from alpha 0 to 1.
                setImageDrawable(drawable);
                setAlpha(0f);
                setVisibility(VISIBLE);
                animate().alpha(1f).setDuration(200).setListener(null);
            }
        }
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Without this, invalidations and scheduled animation frames from the foreground would be
        // ignored.
        return super.verifyDrawable(who) || (who == foreground);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            // Passes pressed and other states on, which is what starts the foreground's feedback
            // on touch.
            foreground.setState(getDrawableState());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable foreground = this.foreground;
        if (foreground != null) {
            // Bounds always cover the full measured view.
            foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable foreground = this.foreground;
        if (foreground != null) {
            foreground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the foreground on top of the image.
        super.draw(canvas);

        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The hotspot is set on ACTION_DOWN, before super updates the pressed state, so the
            // feedback starts at the finger.
            drawableHotspotChanged(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }
}
