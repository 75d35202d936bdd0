/*
 * Shows one PDF page, or a two-page spread side by side, inside a zoomable image view, and opens a
 * linked URL when a tap lands on a page hotspot. Each page URL is downloaded, wrapped in a
 * PdfPageRenderer and drawn into one shared low-resolution bitmap. postReady counts the pages down
 * on the UI thread and, once all have reported, shows either that bitmap or the error view with
 * retry. After each zoom or pan ends, a background thread renders a sharp overlay of just the
 * visible region, and a generation counter discards results made stale by newer gestures.
 * onDestroy marks the layout as a zombie, so download callbacks, renderBitmap and postReady stop
 * early from then on.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPdfLayout extends ConstraintLayout implements ContentView {

    /**
     * Holds the most recent download failure among the pages. A later failure overwrites an
     * earlier one, and postReady reads and clears it once every expected page has reported.
     */
    private final AtomicReference<Exception> pendingException = new AtomicReference<>();

    private ContentViewDelegate delegate;

    private LoadingErrorViewHelper errorViewHelper;

    private ZoomableImageView imageView;
    private AppCompatImageView overlayView;
    private View highlightView;

    private Story story;
    private String url;
    private Bitmap pdfBitmap;
    /**
     * Guards pdfBitmap and the isZombie switch, so onDestroy cannot recycle the bitmap while
     * renderBitmap or postReady is handing it over.
     */
    private final Object pdfBitmapLock = new Object();
    /**
     * Page renderers for the left and right halves of a spread. A single page uses the left slot,
     * so every size calculation tries the left renderer first and falls back to the right.
     */
    private PdfPageRenderer lPdfPageRenderer, rPdfPageRenderer;

    private Story lStory, rStory;
    /**
     * URLs still waiting for a successful download. Each is cleared once its page renders, so
     * retry refetches only the pages that failed.
     */
    private String lUrl, rUrl;

    /**
     * Countdown of page downloads still to report; postReady decrements it and acts only when it
     * reaches zero.
     */
    private int expectedPages;

    /**
     * The scroll handler treats 0 as the app bar fully shown and minus the bar's height as fully
     * hidden.
     */
    private int appBarVerticalOffset;
    /**
     * Wall-clock time in milliseconds before which scroll events cannot toggle the app bar again.
     */
    private long debounceScrollUntil = 0;
    /**
     * Pixel width one page takes in the low-resolution bitmap at zoom 1; renderBitmap sets it from
     * the screen width.
     */
    private int pdfBaselineWidth;
    /**
     * Set once by onDestroy. It is volatile so that reads outside pdfBitmapLock, such as in
     * renderOverlay and in renderBitmap's error path, see the value onDestroy wrote.
     */
    private volatile boolean isZombie = false;

    /**
     * Turned off while a hotspot highlight animates, so further taps are swallowed, and turned
     * back on once the URL has been opened.
     */
    private boolean touchEnabled = true;

    public ContentPdfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageView.invalidate();
        overlayView.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Error mask
        View errorView = findViewById(R.id.content_pdf_error);
        errorViewHelper = new LoadingErrorViewHelper(errorView, StringUtils.getLocalisableString(R.string.webview_loading_error_title), StringUtils.getLocalisableString(R.string.webview_loading_error_retry));
        // Retry reloads whatever is still pending: the single URL, or only those spread pages
        // whose URL was not cleared by a successful render.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            showLoadingMask(true);
            errorViewHelper.hide();
            if (url != null) {
                setContentUrl(url, false);
            } else if (lUrl != null || rUrl != null) {
                setSpreadContentUrls(lUrl, rUrl);
            }
        });

        imageView = findViewById(R.id.imageview);
        overlayView = findViewById(R.id.overlayview);
        highlightView = findViewById(R.id.highlightview);
        highlightView.setBackgroundColor(App.getTheme().getContent_pdf_selection_colour());

        // Allows zooming up to six times the fitted size; the overlay is drawn at that zoom from
        // the page renderers rather than by enlarging the base bitmap.
        imageView.maxScale = 6.0f;
        // Any zoom change makes the current overlay wrong, so it is hidden and any running overlay
        // render is made outdated. Returning to the unzoomed state also brings the app bar back.
        imageView.setOnZoomChanged(isZoomed -> {
            overlayView.setVisibility(INVISIBLE);
            resetRenderOverlay();
            if (!isZoomed)
                showAppbar(true);
        });
        imageView.setOnTapped(this::openStoryAtPoint);
        // Panning hides the overlay. A pan larger than the touch slop toggles the app bar only
        // when the bar is fully shown or fully hidden, and each toggle makes pans ignored for the
        // next second.
        imageView.setOnScrollChanged((dx, dy) -> {
            overlayView.setVisibility(INVISIBLE);
            if (System.currentTimeMillis() < debounceScrollUntil)
                return;

            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            AppBarLayout appbarLayout = delegate.contentGroupFragment().getAppbarLayout();
            // Example: with a touch slop of 24 and an app bar 168 high, dy 30 while the offset is
            // -168 shows the bar, and dy -30 while the offset is 0 hides it.
            if (appbarLayout != null && dy > +touchSlop && appBarVerticalOffset == -appbarLayout.getHeight()) {
                showAppbar(true);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            } else if (dy < -touchSlop && appBarVerticalOffset == 0) {
                showAppbar(false);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            }
        });
        // A new gesture invalidates any overlay render, and the end of a gesture starts one for
        // the new zoom and pan.
        imageView.setOnChangeStart(this::resetRenderOverlay);
        imageView.setOnChangeEnd(this::renderOverlay);
    }

    // ==========================
    // ContentView
    // ==========================

    @Override
    public void setDelegate(ContentViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType) {
        // No paywall type for PDF content
    }

    @Override
    public void setContentUrl(String url, boolean isResourceIntensive) {
        // A single page counts as one expected report for postReady.
        expectedPages = 1;
        this.url = url;

        // A successful response is rendered into the low-resolution bitmap and the URL is cleared;
        // a failure is stashed instead. Either way postReady counts this page off.
        App.getDownloader().download(url, (response, e) -> {
            if (!isZombie) {
                if (response != null) {
                    renderBitmap(response, Story.SpreadAffinity.none);
                    this.url = null;
                } else {
                    pendingException.set(e);
                }
                postReady();
            }
        });
    }

    @Override
    public void setSpreadContentUrls(String lUrl, String rUrl) {
        this.lUrl = lUrl;
        this.rUrl = rUrl;
        // Only non-null URLs are counted and downloaded. If both are null, nothing is fetched and
        // postReady is never reached.
        expectedPages = 0;
        if (lUrl != null) {
            expectedPages += 1;
            App.getDownloader().download(lUrl, (lResponse, lException) -> {
                if (!isZombie) {
                    if (lResponse != null) {
                        renderBitmap(lResponse, Story.SpreadAffinity.left);
                        this.lUrl = null;
                    } else {
                        pendingException.set(lException);
                    }
                    postReady();
                }
            });
        }
        if (rUrl != null) {
            expectedPages += 1;
            App.getDownloader().download(rUrl, (rResponse, rException) -> {
                if (!isZombie) {
                    if (rResponse != null) {
                        renderBitmap(rResponse, Story.SpreadAffinity.right);
                        this.rUrl = null;
                    } else {
                        pendingException.set(rException);
                    }
                    postReady();
                }
            });
        }
    }

    @Override
    public void setStory(Story story) {
        this.story = story;
    }

    @Override
    public void setSpreadStories(Story lStory, Story rStory) {
        this.lStory = lStory;
        this.rStory = rStory;
    }

    @Override
    public void persistScrollState() {
        // No scroll state for PDF content
    }

    @Override
    public void restoreScrollState() {
        // No scroll state for PDF content
    }

    /**
     * Records the app bar's current vertical offset, which is used when scrolling
     * to decide whether the app bar should be shown or hidden.
     */
    @Override
    public void onAppBarOffsetChanged(int verticalOffset) {
        this.appBarVerticalOffset = verticalOffset;
    }

    @Override
    public void onPause() {
        // No resources to reclaim for PDF content
    }

    @Override
    public void onResume() {
        // No resources to reclaim for PDF content
    }

    @Override
    public void onDestroy() {
        // The flag is set and the bitmap recycled under the lock, so renderBitmap and postReady,
        // which check isZombie under the same lock, never touch a recycled bitmap. The image view
        // is cleared first so it stops drawing that bitmap.
        synchronized (pdfBitmapLock) {
            isZombie = true;
            imageView.setImageBitmap(null);
            if (pdfBitmap != null) {
                pdfBitmap.recycle();
                pdfBitmap = null;
            }
        }
        // Releases both page renderers and detaches every image view callback, so gestures after
        // destruction reach nothing here.
        if (lPdfPageRenderer != null) {
            lPdfPageRenderer.onDestroy();
            lPdfPageRenderer = null;
        }
        if (rPdfPageRenderer != null) {
            rPdfPageRenderer.onDestroy();
            rPdfPageRenderer = null;
        }
        overlayView.setImageBitmap(null);
        imageView.setOnZoomChanged(null);
        imageView.setOnTapped(null);
        imageView.setOnScrollChanged(null);
        imageView.setOnChangeStart(null);
        imageView.setOnChangeEnd(null);
        delegate = null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // No resources to reclaim for PDF content
    }

    @Override
    public void onAuthChanged() {
        // No authentication support for PDF content
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always reports the event as handled. While touchEnabled is false, children receive
        // nothing, which blocks taps during the hotspot highlight animation.
        if (touchEnabled) {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    // ===============================
    // Private
    // ===============================

    private void postReady() {
        // Runs the countdown on the UI thread via post. When the last expected page reports, a
        // stored failure shows the error view, with the offline message if the device is offline
        // and the exception text otherwise. Retry is offered only while some URL is still
        // unfetched. Without a failure, the shared bitmap goes to the image view and the overlay
        // render is scheduled.
        post(() -> {
            synchronized (pdfBitmapLock) {
                if (!isZombie) {
                    expectedPages--;
                    if (expectedPages == 0) {
                        Exception exception = pendingException.get();
                        if (exception != null) {
                            pendingException.set(null);
                            String message;
                            if (!App.getDevice().isConnected()) {
                                message = StringUtils.getLocalisableString(R.string.not_online_message);
                            } else {
                                message = exception.getLocalizedMessage();
                            }
                            errorViewHelper.displayError(message, url != null || lUrl != null || rUrl != null);
                            showLoadingMask(false);
                        } else {
                            imageView.setImageBitmap(pdfBitmap);
                            // Dropping the field hands ownership to the image view, so onDestroy
                            // will not recycle it.
                            pdfBitmap = null;
                            postDelayed(this::renderOverlay, 500);
                            delegate.onContentReady();
                        }
                    }
                }
            }
        });
    }

    //
    // Optimize re-rendering to avoid unnecessary work while zooming and scrolling
    //
    // In order to render the entire hi-res view port to a bitmap it takes too long to block the zooming/scrolling
    // of the visible low-res part. So we render the hi-res overlay asynchronously, once the scrolling/zooming
    // has ended. Additionally, we only render the visible portion of the hi-res scaled view.
    //

    private void resetRenderOverlay() {
        // Bumping the generation without touching pendingRender leaves the stored generation
        // behind. A running render loop therefore keeps repeating, and its result is never posted,
        // until renderOverlay stamps the current generation.
        synchronized (pendingRenderLock) {
            // Increment generation so that any rendering in progress will complete, but the result will be discarded
            renderGeneration++;
        }
    }

    /**
     * Snapshot of the parameters for one overlay render: the generation it belongs to, the overlay
     * size in pixels, and the image view's zoom and pan.
     */
    private static class RenderContext {
        int generation;
        int targetWidth, targetHeight;
        float scale;
        PointF translate;

        /**
         * Copies the fields, so reassigning pendingRender's fields in later renderOverlay calls
         * does not change this copy; translate still refers to the same PointF.
         */
        RenderContext duplicate() {
            RenderContext context = new RenderContext();
            context.generation = this.generation;
            context.targetWidth = this.targetWidth;
            context.targetHeight = this.targetHeight;
            context.scale = this.scale;
            context.translate = this.translate;
            return context;
        }
    }

    /**
     * Incremented on every reset or render request; a finished render is shown only if its
     * generation still matches.
     */
    private int renderGeneration = 0;
    /**
     * Non-null while a render thread is running. renderOverlay updates it in place, so the running
     * thread picks up the newest parameters and no second thread is started.
     */
    private RenderContext pendingRender = null;
    /**
     * Lock for renderGeneration and pendingRender.
     */
    private final Boolean pendingRenderLock = false;

    private void renderOverlay() {
        // There is nothing to draw until at least one page renderer exists, and nothing after
        // destruction.
        if (isZombie || (lPdfPageRenderer == null && rPdfPageRenderer == null)) {
            return;
        }

        boolean beginRendering;
        synchronized (pendingRenderLock) {
            // Always increment generation to deprecate any rendering happening in another thread
            renderGeneration++;
            // Only the first request starts a thread; later ones just refresh the parameters that
            // thread reads on its next pass.
            if (pendingRender == null) {
                beginRendering = true;
                pendingRender = new RenderContext();
            } else {
                beginRendering = false;
            }
            pendingRender.generation = renderGeneration;
            pendingRender.targetWidth = overlayView.getWidth();
            pendingRender.targetHeight = overlayView.getHeight();
            pendingRender.scale = imageView.currentScale();
            pendingRender.translate = imageView.currentTranslation();
        }
        if (!beginRendering) {
            return;
        }

        Thread thread = new Thread("PDF renderer") {
            @Override
            public void run() {
                Bitmap bitmap = null;
                RenderContext context = null;
                try {
                    long startTime = System.currentTimeMillis();
                    // Renders with the latest snapshot, then, under the lock, stops only if no
                    // newer request arrived in the meantime; otherwise it renders again with the
                    // refreshed parameters.
                    while (true) {
                        synchronized (pendingRenderLock) {
                            context = pendingRender.duplicate();
                        }

                        // Ensure a correctly sized bitmap
                        if (bitmap == null || bitmap.getWidth() != context.targetWidth || bitmap.getHeight() != context.targetHeight) {
                            bitmap = Bitmap.createBitmap(context.targetWidth, context.targetHeight, Bitmap.Config.ARGB_8888);
                        }
                        // Areas outside the pages stay transparent, so the low-resolution image
                        // shows through there.
                        bitmap.eraseColor(Color.TRANSPARENT);

                        Canvas c = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);

                        // Pixels per page-width unit at the current zoom. For example, a baseline
                        // of 810 pixels, zoom 2 and a page width of 612 give 1620 / 612, about
                        // 2.65. Both pages use the left page's width, falling back to the right
                        // page's.
                        float scale = (pdfBaselineWidth * context.scale) / (lPdfPageRenderer != null ? lPdfPageRenderer.pageWidth : rPdfPageRenderer.pageWidth);

                        if (lPdfPageRenderer != null) {
                            Matrix m = new Matrix();
                            m.postScale(scale, scale);
                            m.postTranslate(context.translate.x, context.translate.y);
                            // Paints the page area white before the page is drawn, since the
                            // overlay bitmap starts out transparent.
                            RectF pageBounds = new RectF(0, 0, lPdfPageRenderer.pageWidth, lPdfPageRenderer.pageHeight);
                            m.mapRect(pageBounds);
                            c.drawRect(pageBounds, paint);
                            lPdfPageRenderer.renderInto(bitmap, m);
                        }
                        if (rPdfPageRenderer != null) {
                            Matrix m = new Matrix();
                            // The right page is shifted by one page width before scaling, so it
                            // sits directly to the right of the left page; zoom and pan then apply
                            // as for the left page.
                            m.postTranslate((lPdfPageRenderer != null ? lPdfPageRenderer.pageWidth : rPdfPageRenderer.pageWidth), 0);
                            m.postScale(scale, scale);
                            m.postTranslate(context.translate.x, context.translate.y);
                            RectF pageBounds = new RectF(0, 0, rPdfPageRenderer.pageWidth, rPdfPageRenderer.pageHeight);
                            m.mapRect(pageBounds);
                            c.drawRect(pageBounds, paint);
                            rPdfPageRenderer.renderInto(bitmap, m);
                        }

                        synchronized (pendingRenderLock) {
                            // If the renderGeneration changed during our rendering we discard in favor of
                            // the current rendering; repeat until stable
                            if (context.generation == renderGeneration) {
                                pendingRender = null;
                                break;
                            }
                        }
                    }
                    App.getLog().d("PDF hi-res overlay rendered at %d x %d (x%f) in %dms", context.targetWidth, context.targetHeight, context.scale, System.currentTimeMillis() - startTime);
                } catch (Throwable ignore) {
                }
                if (bitmap != null) {
                    RenderContext finalContext = context;
                    Bitmap finalBitmap = bitmap;
                    // On the UI thread, shows the overlay only if no reset or newer request has
                    // happened since this pass took its snapshot.
                    post(() -> {
                        synchronized (pendingRenderLock) {
                            if (finalContext.generation != renderGeneration) {
                                return;
                            }
                        }
                        overlayView.setImageBitmap(finalBitmap);
                        overlayView.setVisibility(VISIBLE);
                    });
                }
            }
        };
        thread.start();
    }

    private void renderBitmap(Response response, Story.SpreadAffinity spreadAffinity) {
        // Builds a page renderer from the response and draws the page into the shared
        // low-resolution bitmap. Spread pages share one double-width bitmap: whichever download
        // arrives first creates it, and the other page draws into the same one.
        boolean isSpread = spreadAffinity != Story.SpreadAffinity.none;

        PdfPageRenderer pdfPageRenderer;
        // A single page uses the left slot, so the overlay and scale code treat it as the left
        // page.
        if (spreadAffinity == Story.SpreadAffinity.left || spreadAffinity == Story.SpreadAffinity.none) {
            pdfPageRenderer = new PdfPageRenderer(response);
            lPdfPageRenderer = pdfPageRenderer;
        } else {
            pdfPageRenderer = new PdfPageRenderer(response);
            rPdfPageRenderer = pdfPageRenderer;
        }
        Bitmap pdfBitmap;

        synchronized (pdfBitmapLock) {
            if (isZombie) {
                return;
            }

            // Read under the lock; the possibly slow allocation below happens outside it.
            pdfBitmap = this.pdfBitmap;
        }

        if (pdfBitmap == null) {
            // Each page gets half the screen width in a spread and three quarters otherwise; on a
            // 1080-pixel screen that is 540 or 810 pixels.
            pdfBaselineWidth = (int)((isSpread ? 0.5f : 0.75f) * App.getDevice().getScreenWidth());
            // With a zero size the aspect ratio is undefined, so no bitmap is built and nothing is
            // drawn for this page.
            if (pdfBaselineWidth > 0 && pdfPageRenderer.pageWidth > 0 && pdfPageRenderer.pageHeight > 0) {
                float aspectRatio = (float) pdfPageRenderer.pageWidth / pdfPageRenderer.pageHeight;
                pdfBitmap = constructPdfBitmap(aspectRatio, isSpread);
            }
        }

        synchronized (pdfBitmapLock) {
            if (isZombie) {
                return;
            }

            // If the other spread page installed a bitmap while this one was allocating, the newly
            // built one is recycled and the installed one is drawn into instead, so both pages
            // land in one bitmap.
            if (this.pdfBitmap == null) {
                this.pdfBitmap = pdfBitmap;
            } else if (this.pdfBitmap != pdfBitmap) {
                if (pdfBitmap != null) {
                    pdfBitmap.recycle();
                }
                pdfBitmap = this.pdfBitmap;
            }
        }

        if (pdfBitmap != null) {
            try {
                if (spreadAffinity == Story.SpreadAffinity.left) {
                    // Left page: scaled so its width fills pdfBaselineWidth, and drawn at the left
                    // edge.
                    float scale = (float) pdfBaselineWidth / lPdfPageRenderer.pageWidth;
                    Matrix m = new Matrix();
                    m.postScale(scale, scale);
                    lPdfPageRenderer.renderInto(pdfBitmap, m);
                } else if (spreadAffinity == Story.SpreadAffinity.right) {
                    // Right page: shifted by the left page's width (its own width if the left has
                    // not loaded) before scaling, so it lands in the right half. With width 612
                    // and baseline 540 the shift is 612 and the scale about 0.88, so the page
                    // starts at pixel 540.
                    float scale = (float) pdfBaselineWidth / (lPdfPageRenderer != null ? lPdfPageRenderer.pageWidth : rPdfPageRenderer.pageWidth);
                    Matrix m = new Matrix();
                    m.postTranslate((lPdfPageRenderer != null ? lPdfPageRenderer.pageWidth : rPdfPageRenderer.pageWidth), 0);
                    m.postScale(scale, scale);
                    rPdfPageRenderer.renderInto(pdfBitmap, m);
                } else if (spreadAffinity == Story.SpreadAffinity.none) {
                    // A single page passes no transform to the renderer.
                    pdfPageRenderer.renderInto(pdfBitmap, (Rect) null);
                }
            } catch (Throwable unhandled) {
                if (!isZombie) {
                    App.getLog().w("PDF can't render: %s", unhandled.getLocalizedMessage());
                }
            }
        }
    }

    private Bitmap constructPdfBitmap(float aspectRatio, boolean isSpread) {
        int width = pdfBaselineWidth;
        // Height keeps the page's aspect ratio at the baseline width; for example, 810 wide with a
        // 612 x 792 page gives 810 / 0.773, about 1048.
        int height = (int) (width / aspectRatio);
        Bitmap bitmap = null;

        int divisor;
        try {
            // A spread gets twice the baseline width so both pages fit side by side.
            bitmap = Bitmap.createBitmap(pdfBaselineWidth * (isSpread ? 2 : 1), height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ignore) {
            // Fall back to a quarter-size bitmap
            divisor = 4;
            try {
                // On out-of-memory, retries at a quarter of each dimension: 810 x 1048 becomes 202
                // x 262.
                bitmap = Bitmap.createBitmap(pdfBaselineWidth / divisor * (!isSpread ? 1 : 2), height / divisor, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError unhandled) {
                App.getLog().i("PDF can't render (OOM)");
            }
        }

        // A white background makes page areas the render leaves uncovered look like paper. If the
        // second allocation also fails, null is returned and the page is left undrawn.
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    private void showAppbar(boolean show) {
        if (delegate != null)
            delegate.showAppbar(show);
    }

    private void openStoryAtPoint(PointF tapPoint) {
        // Maps a tap, given in coordinates normalized to the whole image, to a page hotspot. In a
        // spread the left half goes to lStory and the right half to rStory, and x is stretched to
        // 0..1 within that page: a tap at x 0.7 becomes 0.2, then 0.4 on the right page. tapPoint
        // itself is modified.
        Story story = this.story;
        float tapX = 0;
        float scale = 1;
        if (lStory != null || rStory != null) {
            if (tapPoint.x < 0.5) {
                story = lStory;
            } else {
                tapX = 0.5f;
                tapPoint.x -= 0.5f;
                story = rStory;
            }
            tapPoint.x *= 2;
            scale = 2;
        }

        if (story != null) {
            // Each hotspot group carries a url and a hotspots array of x, y, w, h rectangles,
            // which are compared with the page-relative tapPoint; groups without hotspots are
            // skipped.
            JSONArray pdfHotspots = story.pdfHotspots();
            for (int i = 0; i < pdfHotspots.length(); i++) {
                try {
                    JSONObject pdfHotspotGroup = pdfHotspots.getJSONObject(i);
                    JSONArray hotspots = pdfHotspotGroup.optJSONArray("hotspots");
                    if (hotspots == null)
                        continue;

                    for (int j = 0; j < hotspots.length(); j++) {
                        JSONObject pdfHotspot = hotspots.getJSONObject(j);
                        float x = (float) pdfHotspot.optDouble("x");
                        float y = (float) pdfHotspot.optDouble("y");
                        float w = (float) pdfHotspot.optDouble("w");
                        float h = (float) pdfHotspot.optDouble("h");
                        RectF rect = new RectF(x, y, x + w, y + h);
                        if (rect.contains(tapPoint.x, tapPoint.y)) {
                            String url = pdfHotspotGroup.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                final String fTargetUrl = story.resolveRelativeUrl(url);
                                if (!TextUtils.isEmpty(fTargetUrl)) {
                                    // Blocks taps, then fades in a highlight over the hotspot; the
                                    // URL opens when the fade finishes.
                                    touchEnabled = false;
                                    highlightView.setAlpha(0f);
                                    highlightView.setVisibility(VISIBLE);
                                    // Converts the page-relative rectangle back to whole-image
                                    // coordinates by undoing the spread mapping. A right-page
                                    // hotspot at x 0.4 with w 0.2 spans 0.5 + 0.2 to 0.5 + 0.3,
                                    // that is 0.7 to 0.8.
                                    Point topLeft = imageView.normalizedToPixels(tapX + x / scale, y);
                                    Point bottomRight = imageView.normalizedToPixels(tapX + x / scale + w / scale, y + h);
                                    // Positions the highlight with margins from the parent's
                                    // top-left corner, so it covers the hotspot's pixel rectangle.
                                    LayoutParams lp = new LayoutParams(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
                                    lp.leftMargin = topLeft.x;
                                    lp.topMargin = topLeft.y;
                                    lp.topToTop = LayoutParams.PARENT_ID;
                                    lp.startToStart = LayoutParams.PARENT_ID;
                                    highlightView.setLayoutParams(lp);
                                    requestLayout();
                                    highlightView.animate()
                                            .setDuration(200)
                                            .alpha(1f)
                                            .setListener(new AnimatorListener() {
                                                @Override
                                                public void onAnimationFinish() {
                                                    openUrl(fTargetUrl);
                                                    touchEnabled = true;
                                                    highlightView.setVisibility(GONE);
                                                }
                                            })
                                            .start();
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException ignore) {
                    // A malformed group is logged, and the remaining groups are still checked.
                    App.getLog().w("Malformed PDF hotspot array");
                }
            }
        }
    }

    private void openUrl(String url) {
        // isZombie is checked first because onDestroy nulls the delegate. The group fragment gets
        // the first chance to handle the URL in-app; only if it declines is the URL launched from
        // the hosting activity.
        if (isZombie || delegate.contentGroupFragment().navigateToUrl(url)) {
            return;
        }

        FragmentActivity activity = delegate.contentGroupFragment().getActivity();
        if (activity != null) {
            WebViewHelperClient.launchUrl(activity, null, url, new App.DeepLinkSource("ArticleView", story));
        }
    }

    private void showLoadingMask(boolean show) {
        if (delegate != null) {
            LoadingMaskHelper loadingMaskHelper = delegate.contentFragment().getLoadingMaskHelper();
            if (loadingMaskHelper != null) {
                if (show) {
                    loadingMaskHelper.show();
                    // Hide the content while the loading mask is shown
                    setAlpha(0f);
                } else {
                    loadingMaskHelper.hide();
                    setAlpha(1);
                }
            }
        }
    }
}
