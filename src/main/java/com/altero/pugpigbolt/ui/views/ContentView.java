/*
 * Declares what a hosting fragment can drive on a content view: its delegate, single-page or
 * two-page spread URLs and stories, scroll-state saving, app bar offset updates and lifecycle
 * callbacks, as ContentPdfLayout implements it.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

public interface ContentView {
    void setDelegate(ContentViewDelegate delegate);
    void setPaywallType(BoltConfig.Paywall.PaywallType paywallType);

    void setContentUrl(String url, boolean isResourceIntensive);
    void setSpreadContentUrls(String lUrl, String rUrl);

    void setStory(Story story);
    void setSpreadStories(Story lStory, Story rStory);

    void persistScrollState();
    void restoreScrollState();

    void onAppBarOffsetChanged(int verticalOffset);
    void onResume();
    void onPause();
    void onDestroy();
    void onVisibilityChanged(boolean isVisible);
    void onAuthChanged();
}
