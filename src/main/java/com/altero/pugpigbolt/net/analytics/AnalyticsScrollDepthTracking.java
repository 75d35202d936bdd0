package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/**
 * Interface for third party providers that track how far the reader scrolls a page.
 */
public interface AnalyticsScrollDepthTracking {

    /**
     * Called when the page content scrolls.
     * @param activity - the activity showing the page
     * @param scrollPositions - the horizontal and vertical scroll offsets
     * @param sizeWidthHeight - the width and height of the scrolled content
     */
    public void didScroll(Activity activity, Point scrollPositions, Size sizeWidthHeight);
}
