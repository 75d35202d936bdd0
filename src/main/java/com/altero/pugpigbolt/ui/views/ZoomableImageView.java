/*
 * Shows a drawable through its own image matrix, fitted and centred at rest, and lets the user
 * zoom and pan it. Touch events feed a ScaleGestureDetector for pinches and a GestureDetector for
 * drags, taps and double taps. Both change the shared imageMatrix and zoom, and applyMatrix then
 * clamps the translation and pushes the matrix to the view. resetMatrix rebuilds the fit whenever
 * the drawable or the size changes. Listeners hear zoom on and off, normalised taps, finger drags,
 * and the start and end of each gesture.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image, and zooms (pinch, double tap) and pans it. Scale and
 * translation are those of the image matrix: image pixels to view pixels.
 */
public class ZoomableImageView extends AppCompatImageView {

    public interface OnZoomChanged {
        void onZoomChanged(boolean isZoomed);
    }

    public interface OnTapped {
        /**
         * @param point the tap, normalised 0..1 over the whole image
         */
        void onTapped(PointF point);
    }

    public interface OnScrollChanged {
        /**
         * @param dx horizontal finger movement in pixels; positive to the right
         * @param dy vertical finger movement in pixels; positive when the content is pulled down
         */
        void onScrollChanged(float dx, float dy);
    }

    /** Largest zoom over the fitted size */
    public float maxScale = 3.0f;

    /**
     * Shared by every gesture and holds the fit scale times zoom, plus the translation; rebuilt
     * from scratch on each new drawable or size.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused by every read of scale or translation.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Zoom over the fitted size, kept between 1 and maxScale. At 1 the image is fitted, and above
     * 1 drags pan the image and the parent is kept from intercepting.
     */
    private float zoom = 1f;
    /**
     * Makes startChange and endChange run their listener once each per change. A double tap ends
     * its change at once, and the ACTION_UP that follows then runs nothing.
     */
    private boolean isChanging = false;

    private OnZoomChanged onZoomChanged;
    private OnTapped onTapped;
    private OnScrollChanged onScrollChanged;
    private Runnable onChangeStart;
    private Runnable onChangeEnd;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        // Each pinch step multiplies the zoom by the detector's step factor, around the midpoint
        // of the fingers.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 the image fits and applyMatrix would re-centre it anyway, so it is not
                // moved; the scroll listener still hears every drag.
                if (zoom > 1f) {
                    // Scroll distances are the old position minus the new, so they are negated to
                    // follow the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                if (onScrollChanged != null) {
                    onScrollChanged.onScrollChanged(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                Drawable drawable = getDrawable();
                // A drawable with a real size is required because the normalisation divides by it.
                if (onTapped != null && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    float scale = currentScale();
                    PointF translation = currentTranslation();
                    // Example: a 1000 by 500 image at scale 0.5 with translation (0, 100) maps a
                    // tap at (250, 225) to (0.5, 0.5); values outside 0..1 mean the tap fell
                    // beside the image.
                    onTapped.onTapped(new PointF(
                            (e.getX() - translation.x) / (drawable.getIntrinsicWidth() * scale),
                            (e.getY() - translation.y) / (drawable.getIntrinsicHeight() * scale)));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                startChange();
                // When zoomed, a factor of 1/zoom brings the zoom back to exactly 1; otherwise the
                // zoom goes to 2, or to maxScale if that is lower.
                if (zoom > 1f) {
                    zoomBy(1f / zoom, e.getX(), e.getY());
                } else {
                    zoomBy(Math.min(2f, maxScale), e.getX(), e.getY());
                }
                endChange();
                return true;
            }
        });
    }

    public void setOnZoomChanged(@Nullable OnZoomChanged listener) {
        onZoomChanged = listener;
    }

    public void setOnTapped(@Nullable OnTapped listener) {
        onTapped = listener;
    }

    public void setOnScrollChanged(@Nullable OnScrollChanged listener) {
        onScrollChanged = listener;
    }

    public void setOnChangeStart(@Nullable Runnable listener) {
        onChangeStart = listener;
    }

    public void setOnChangeEnd(@Nullable Runnable listener) {
        onChangeEnd = listener;
    }

    /** Image pixels to view pixels */
    public float currentScale() {
        // Only X is read because every scale applied here is uniform, so the X and Y scales stay
        // equal.
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /** View position of the image's top left corner */
    public PointF currentTranslation() {
        imageMatrix.getValues(matrixValues);
        return new PointF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
    }

    /** View pixels of a point given normalised over the image */
    public Point normalizedToPixels(float nx, float ny) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new Point(0, 0);
        }
        float scale = currentScale();
        PointF translation = currentTranslation();
        // Inverse of the tap normalisation: with a 1000 by 500 image at scale 0.5 and translation
        // (0, 100), (0.5, 0.5) gives view pixel (250, 225).
        return new Point(
                Math.round(translation.x + nx * drawable.getIntrinsicWidth() * scale),
                Math.round(translation.y + ny * drawable.getIntrinsicHeight() * scale));
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image discards any zoom and is fitted afresh.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize also drops the zoom.
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no image the view handles touches as a plain ImageView would.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        // Each touch sequence opens a change; ACTION_UP or ACTION_CANCEL below closes it.
        if (action == MotionEvent.ACTION_DOWN) {
            startChange();
        }
        // While zoomed the gestures pan the image instead of paging the parent
        if (getParent() != null && (zoom > 1f || event.getPointerCount() > 1)) {
            // Two fingers also claim the gesture, so a pinch that starts at zoom 1 is not taken by
            // the parent.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Both detectors see every event, so one sequence can pinch and pan together.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endChange();
        }
        // The event is always consumed while an image is shown, so the view keeps getting the rest
        // of the sequence.
        return true;
    }

    private void startChange() {
        if (!isChanging) {
            isChanging = true;
            if (onChangeStart != null) {
                onChangeStart.run();
            }
        }
    }

    private void endChange() {
        if (isChanging) {
            isChanging = false;
            if (onChangeEnd != null) {
                onChangeEnd.run();
            }
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The product is clamped to 1..maxScale, and only the ratio actually reached is applied.
        // Example: zoom 2.5, factor 2 and maxScale 3 give newZoom 3 and applied 1.2, so the matrix
        // grows by 1.2 around the focus.
        boolean wasZoomed = zoom > 1f;
        float newZoom = Math.max(1f, Math.min(maxScale, zoom * factor));
        float applied = newZoom / zoom;
        zoom = newZoom;
        imageMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();

        boolean isZoomed = zoom > 1f;
        // Listeners hear only when zoom crosses 1, not every step.
        if (isZoomed != wasZoomed && onZoomChanged != null) {
            onZoomChanged.onZoomChanged(isZoomed);
        }
    }

    /** Fits and centres the image, at no zoom */
    private void resetMatrix() {
        // The super constructor may set an image before this class's fields exist
        if (imageMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        // The fit area is the view less its padding.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        imageMatrix.reset();
        boolean wasZoomed = zoom > 1f;
        zoom = 1f;
        // With no drawable, a zero intrinsic size or a view not yet laid out, the matrix stays the
        // identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // Example: a 2000 by 1000 image in a 1000 by 1000 area gives fitScale min(0.5, 1) =
            // 0.5. The image becomes 1000 by 500 and moves down by (1000 - 500) / 2 = 250.
            float fitScale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
            imageMatrix.postScale(fitScale, fitScale);
            imageMatrix.postTranslate(
                    (viewWidth - drawable.getIntrinsicWidth() * fitScale) / 2f,
                    (viewHeight - drawable.getIntrinsicHeight() * fitScale) / 2f);
        }
        setImageMatrix(imageMatrix);
        // Zoom-off is reported only when the reset leaves a zoomed state.
        if (wasZoomed && onZoomChanged != null) {
            onZoomChanged.onZoomChanged(false);
        }
    }

    /** Keeps the image covering the view where it is larger, and centred where it is smaller */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The image's on-screen size comes from the current scale. Each clampTranslation
            // result is a correction added to the current translation, not a new position.
            float scale = currentScale();
            PointF translation = currentTranslation();
            float imageWidth = drawable.getIntrinsicWidth() * scale;
            float imageHeight = drawable.getIntrinsicHeight() * scale;
            imageMatrix.postTranslate(
                    clampTranslation(translation.x, imageWidth, getWidth()),
                    clampTranslation(translation.y, imageHeight, getHeight()));
        }
        setImageMatrix(imageMatrix);
    }

    /**
     * Returns how far to shift along one axis, given the current translation and the image and
     * view sizes along it.
     */
    private static float clampTranslation(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            // A smaller image is centred. Example: image 400, view 1000 and translation 100 give
            // 300 - 100 = 200, which places it at 300.
            return (viewSize - imageSize) / 2f - translation;
        }
        if (translation > 0) {
            // A larger image that leaves a gap at the start edge moves back to 0.
            return -translation;
        }
        if (translation + imageSize < viewSize) {
            // A gap at the far edge is closed. Example: image 2000, view 1000 and translation
            // -1200 cover only 800, so the result is 200 and the image ends at -1000.
            return viewSize - (translation + imageSize);
        }
        // The image already covers the view, so it does not move.
        return 0;
    }
}
