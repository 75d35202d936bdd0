/*
 * Exercises the feed timeline page of the news tab through its web view and its JavaScript bridge.
 * dailyTimeline launches the app against the stub server and picks the daily feed's
 * FeedTimelineFragment out of the selected tab's group. Each test then calls the bridge as the
 * page would and checks the fragment's views. The first test covers the URL the page loads, the
 * feed information and stories handed to it, and the ready signal. The second test fires a
 * pull-to-refresh and checks the refresh indicator, the JavaScript sent back to the page and the
 * last-checked time.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A feed's timeline page in the news tab: what the web view loads, the page's bridge, refresh. */
@RunWith(AndroidJUnit4.class)
public class FeedTimelineFragmentTest {
    /**
     * Shared by both tests: started once before the class and stopped once after it.
     */
    private static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theWebViewLoadsTheTimelinePageThroughTheLocalWebServerAndTheBridgeHandsItTheFeed() throws Exception {
        FeedTimelineFragment timeline = dailyTimeline();

        // The Robolectric shadow records the last URL given to the web view, so the page is
        // checked without rendering it.
        String page = shadowOf(timeline.binding.webview).getLastLoadedUrl();
        // The page comes from the base URL that App.getNoxyBaseUrl returns, plus the timeline
        // path, rather than from the stub server's address.
        assertEquals(App.getNoxyBaseUrl() + App.BOLT_TIMELINE_PATH, page);

        FeedTimelineFragment.TimelineBridge bridge = timeline.getTimelineBridge();
        JSONObject info = new JSONObject(bridge.timelineInfo());
        // The expected source URL is built by the fragment's own rewriter from the feed path, so
        // the test does not hard-code the server's address.
        assertEquals(timeline.getUrlRewriter().sourceURL("/t/daily"), info.getString("sourceURL"));
        assertEquals("daily", info.getJSONObject("feedReference").getString("id"));
        // The daily feed must already have been fetched by launch time for at least one story to
        // be returned.
        assertTrue(new JSONObject(bridge.stories()).getJSONArray("stories").length() > 0);

        // the page says it is ready: the loading mask fades and pull-to-refresh is on
        bridge.timelineIsReady("{\"version\": \"1\"}");
        // Idling the main looper for 500 ms lets the loading mask's fade finish before its
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, timeline.binding.loadingMask.getVisibility());
        assertTrue(timeline.binding.swipeRefresh.isEnabled());
        assertEquals(View.GONE, timeline.binding.timelineError.getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheFeedAgainAndTellsThePage() throws Exception {
        FeedTimelineFragment timeline = dailyTimeline();
        // The cast to the feed bridge is needed because updateTime is reached through
        // FeedTimelineFragmentBridge, not the base TimelineBridge.
        FeedTimelineFragment.FeedTimelineBridge bridge = (FeedTimelineFragment.FeedTimelineBridge) timeline.getTimelineBridge();
        bridge.timelineIsReady("{}");
        StartApp.run(300);
        String checked = new JSONObject(bridge.updateTime()).getString("lastCheckedDateTime");
        // Sleeping 1100 ms of real time puts the refresh clearly after the first check, so a fresh
        // lastCheckedDateTime can differ from checked.
        Thread.sleep(1100);

        SwipeRefreshLayout swipeRefresh = timeline.binding.swipeRefresh;
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // The indicator is on straight after the call, before the feed fetch has finished.
        assertTrue(swipeRefresh.isRefreshing());
        StartApp.run(2000);

        assertFalse(swipeRefresh.isRefreshing());
        // Once the fetch completes, the fragment must have evaluated JavaScript in the page that
        // mentions PullToRefresh.
        assertTrue(shadowOf(timeline.binding.webview).getLastEvaluatedJavascript().contains("PullToRefresh"));
        assertNotEquals(checked, new JSONObject(bridge.updateTime()).getString("lastCheckedDateTime"));
    }

    private static FeedTimelineFragment dailyTimeline() throws InterruptedException {
        // Expects the group shown in the starting tab to hold a timeline for the daily feed;
        // otherwise the method throws AssertionError.
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        Fragment group = activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        for (Fragment fragment : group.getChildFragmentManager().getFragments()) {
            if (fragment instanceof FeedTimelineFragment && "daily".equals(((FeedTimelineFragment) fragment).getFeedId())) {
                return (FeedTimelineFragment) fragment;
            }
        }
        throw new AssertionError("no timeline for the daily feed");
    }
}
