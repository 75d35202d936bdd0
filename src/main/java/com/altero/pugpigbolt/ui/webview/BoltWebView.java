/*
 * A WebView that loads URLs with an extra request header and coordinates its touches with the
 * nearest ViewPager2 ancestor and an optional SwipeRefreshLayout. onAttachedToWindow finds the
 * pager. onTouchEvent disables pager input when a drag is at least as vertical as it is
 * horizontal, or when a move lands inside a registered steal-touch rectangle, and restores it on
 * ACTION_UP. A flag set by the chrome client's custom-view callbacks blocks scrolls to the very
 * top while that view is showing and for one second after it hides.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoltWebView extends WebView implements WebViewHelperWebChromeClient.CustomViewListener {

    /**
     * Sent with every loadBoltUrl request; Map.of makes this map immutable.
     */
    public static final Map<String, String> boltHeaders = Map.of("X-Pugpig-Bolt-Reader", "true");

    private OnOverScrolledListener onOverScrolledListener;

    private boolean isCustomViewVisible = false;
    /**
     * Runs the delayed reset of isCustomViewVisible on the main thread.
     */
    final Handler customViewHandler = new Handler(Looper.getMainLooper());

    public BoltWebView(@NonNull Context context) {
        super(context);
    }

    public BoltWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoltWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        // With parentViewPager null afterwards, onTouchEvent skips all pager and refresh-layout
        // handling.
        super.destroy();
        parentViewPager = null;
        onOverScrolledListener = null;
        attachedSwipeRefreshLayout = null;
    }

    /**
     * Rectangles in pixels of page-content coordinates, since onTouchEvent adds the scroll offset
     * before testing. Duplicates are kept, and entries stay until clearStealTouchAreas is called.
     */
    final ArrayList<Rect> stealTouchRects = new ArrayList<>();

    public void clearStealTouchAreas() {
        stealTouchRects.clear();
    }

    public void addStealTouchArea(@NonNull Rect rect) {
        stealTouchRects.add(rect);
    }

    /**
     * Adds steal touch areas from a JSON string.
     * @param jsonString This should be an array of objects. Each object should have the integer keys "x", "y", "w" and "h", given in density-independent pixels
     */
    public void addStealTouchAreasFromJson(@NonNull String jsonString) {
        // With density 2.5, {x:10,y:3,w:5,h:7} gives left 25, top floor(7.5)=7, width
        // ceil(12.5)=13 and height ceil(17.5)=18, so Rect(25,7,38,25). Flooring the origin and
        // ceiling the size keep the rect covering the whole scaled area.
        try {
            float density = App.getDevice().density();
            JSONArray jsonArray = JSONUtils.parseArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object entry or a missing or non-numeric key throws JSONException, and the
                // catch ends the loop; rects added from earlier entries remain.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int x = (int) Math.floor(jsonObject.getInt("x") * density);
                int y = (int) Math.floor(jsonObject.getInt("y") * density);
                int w = (int) Math.ceil(jsonObject.getInt("w") * density);
                int h = (int) Math.ceil(jsonObject.getInt("h") * density);
                addStealTouchArea(new Rect(x, y, x + w, y + h));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns false for an empty list. Rect.contains includes the left and top edges but excludes
     * the right and bottom edges.
     */
    private boolean shouldStealTouches(int x, int y) {
        for (Rect rect : stealTouchRects) {
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Load a url with Bolt's specific headers added.
     */
    public void loadBoltUrl(String boltUrl) {
        // Proxy urls are always loaded without the WebView cache
        if (WebServer.isProxyUrl(boltUrl)) {
            // The cache mode is set on this view's settings and is not restored here, so it stays
            // in effect for later loads.
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        super.loadUrl(boltUrl, boltHeaders);
    }

    @Override
    public void onShowCustomView() {
        isCustomViewVisible = true;
    }

    @Override
    public void onHideCustomView() {
        // Keep blocking scrolls to the top for a moment after the custom view is hidden.
        customViewHandler.removeCallbacksAndMessages(null);
        // Removing pending callbacks first means only the latest hide's reset runs, one second
        // after that hide.
        customViewHandler.postDelayed(() -> isCustomViewVisible = false, 1000);
    }

    /**
     * Prevents the WebView from scrolling back to the top whilst the custom view is visible.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Skipping super drops any scroll whose target Y is exactly 0. For example, scrollY 40
        // with deltaY -40 is dropped. Returning false reports no clamping.
        if (isCustomViewVisible && scrollY + deltaY == 0) {
            return false;
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * see {@link #overScrollBy(int, int, int, int, int, int, int, int, boolean)} for comments
     */
    @Override
    public void scrollTo(int x, int y) {
        // Applies the same block to direct scrolls to Y 0.
        if (isCustomViewVisible && y == 0) {
            return;
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrolledListener != null) {
            // Called after the WebView's own over-scroll handling, with the same arguments.
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public void setOnOverScrolledListener(@Nullable OnOverScrolledListener l) {
        this.onOverScrolledListener = l;
    }

    @Nullable
    ViewPager2 parentViewPager = null;
    @Nullable
    SwipeRefreshLayout attachedSwipeRefreshLayout = null;

    public void setAttachedSwipeRefreshLayout(@Nullable SwipeRefreshLayout attachedSwipeRefreshLayout) {
        this.attachedSwipeRefreshLayout = attachedSwipeRefreshLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View parent = null;
        if (getParent() instanceof View) {
            parent = (View) getParent();
        }
        // Climbs ancestors until a ViewPager2 or a parent that isn't a View, so the nearest pager
        // wins.
        while (parent != null) {
            if (parent instanceof ViewPager2) {
                break;
            }
            if (parent.getParent() instanceof View) {
                parent = (View) parent.getParent();
            } else {
                parent = null;
            }
        }
        if (parent instanceof ViewPager2) {
            parentViewPager = (ViewPager2) parent;
        }
    }

    /**
     * Detects scrolling gestures in order to disable the ViewPager2 user input if the gesture is vertical.
     */
    final GestureDetector scrollGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            return handleScroll(e1, e2);
        }

        @Override
        public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
            return handleScroll(e1, e2);
        }

        // Measures total displacement since the down event. For a down at (100,100) and a current
        // point of (130,160), dx 30 ≤ dy 60, so pager input is disabled until ACTION_UP. Ties
        // count as vertical. Every path returns true.
        private boolean handleScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2) {
            if (e1 == null || e2 == null) {
                return true;
            }
            float deltaX = Math.abs(e2.getX() - e1.getX());
            float deltaY = Math.abs(e2.getY() - e1.getY());
            if (deltaX <= deltaY) {
                parentViewPager.setUserInputEnabled(false);
            }
            return true;
        }
    });

    /**
     * True from the first move inside a steal rect until ACTION_UP.
     */
    private boolean stealingTouches = false;
    private float touchStartX;

    /**
     * Twice the platform touch slop, in pixels.
     */
    private final float scaledHorizontalTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (parentViewPager != null) {
            if (parentViewPager.isUserInputEnabled()) {
                // The detector is fed only while pager input is on; once something disables it,
                // later events of the gesture skip the detector.
                scrollGestureDetector.onTouchEvent(ev);
            }
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                // Event coordinates are relative to the view; adding the scroll offset matches
                // them against the content-based rects.
                if (!stealingTouches && parentViewPager.isUserInputEnabled() && shouldStealTouches((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY())) {
                    // Allow the WebView to handle the touch event if the touch location is within a specified area.
                    parentViewPager.setUserInputEnabled(false);
                    stealingTouches = true;
                }
                if (stealingTouches && attachedSwipeRefreshLayout != null && attachedSwipeRefreshLayout.isEnabled()) {
                    float distanceX = Math.abs(ev.getX() - touchStartX);
                    // Only a stolen drag whose horizontal drift from the down point exceeds the
                    // slop disables refreshing. For example, a slop of 16 px gives 32, and a drift
                    // of 40 disables it.
                    if (distanceX > scaledHorizontalTouchSlop) {
                        attachedSwipeRefreshLayout.setEnabled(false);
                    }
                }
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    touchStartX = ev.getX();
                } else if (action == MotionEvent.ACTION_UP) {
                    // ACTION_UP ends the gesture: it restores pager input and the refresh layout
                    // and clears the steal flag.
                    parentViewPager.setUserInputEnabled(true);
                    if (attachedSwipeRefreshLayout != null && !attachedSwipeRefreshLayout.isEnabled()) {
                        attachedSwipeRefreshLayout.setEnabled(true);
                    }
                    stealingTouches = false;
                }
            }
        }
        // Every event still reaches the WebView, whatever was decided above.
        return super.onTouchEvent(ev);
    }

    /**
     * Receives each onOverScrolled call made on the view.
     */
    public interface OnOverScrolledListener {
        void onOverScrolled(int scrollX, int scrollY, boolean isHorizontallyClamped, boolean isVerticallyClamped);
    }
}
