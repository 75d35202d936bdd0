/*
 * Verifies the ad slots on the news feeds' timelines. The test launches the app against the stub
 * server and selects the second feed tab. It then finds each FeedTimelineFragment by its feed id
 * among the group's child fragments and inspects that timeline's advert container. The world
 * feed's container is visible and holds a text view naming its ad unit. The daily feed's container
 * is hidden and has no children.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;

/**
 * Ads: a timeline's ad slot gets its view from the ad provider App loads by name, for the
 * feed that names an ad unit in the catalogue, and stays empty for one that names none.
 */
@RunWith(AndroidJUnit4.class)
public class AdSlotTest {
    /**
     * Shared by the class: started before the test and stopped after it.
     */
    private static PublisherServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void timelineAdSlotShowsTheProvidersViewForItsAdUnit() throws Exception {
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        Fragment group = activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        TabLayout feeds = group.requireView().findViewById(R.id.tabbar);
        // Selecting the second feed tab and running the looper brings the world timeline into the
        // group's fragments before advertContainer looks for it.
        feeds.getTabAt(1).select();
        StartApp.run(1500);

        ViewGroup world = advertContainer(group, "world");
        assertEquals(View.VISIBLE, world.getVisibility());
        // The first child is a TextView whose text carries the ad unit path, which ties the
        // provider's view to the feed's configured unit.
        assertEquals("Advert /sample/world", ((TextView) world.getChildAt(0)).getText().toString());

        ViewGroup daily = advertContainer(group, "daily");
        assertEquals(View.GONE, daily.getVisibility());
        // Besides being hidden, the slot must stay empty, so a view added but then hidden also
        // fails.
        assertEquals(0, daily.getChildCount());
    }

    private static ViewGroup advertContainer(Fragment group, String feedId) {
        // The stream's get() throws NoSuchElementException when no timeline with that feed id has
        // been created.
        FeedTimelineFragment timeline = (FeedTimelineFragment) group.getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FeedTimelineFragment && feedId.equals(((FeedTimelineFragment) fragment).getFeedId()))
                .findFirst().get();
        // A fragment that is listed but not added has no view, so this check guards the
        // requireView call below.
        assertTrue(timeline.isAdded());
        return timeline.requireView().findViewById(R.id.timeline_advert_container);
    }
}
