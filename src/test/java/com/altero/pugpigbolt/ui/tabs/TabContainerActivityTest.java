package com.altero.pugpigbolt.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Starting the app to its tabs and one back stack per tab. */
@RunWith(AndroidJUnit4.class)
public class TabContainerActivityTest {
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
    public void startShowsOneBottomItemPerVisibleTabAndTheCatalogueFeedsAsTimelineTabs() throws Exception {
        TabContainerActivity activity = start();

        List<Integer> visible = new ArrayList<>();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (!tab.hidden && tab.type != BoltConfig.TabType.unknown) {
                visible.add(tab.id);
            }
        }
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getItemId());
        }
        assertEquals(visible, items);
        assertEquals("News", menu.getItem(0).getTitle().toString());
        assertTrue(currentRoot(activity) instanceof TimelineGroupFragment);
        assertEquals(List.of("Daily", "World"), timelineTabs(activity));
    }

    @Test
    public void eachTabKeepsItsOwnBackStack() throws Exception {
        TabContainerActivity activity = start();
        MultiStackNavController tabs = activity.getMultiStackNavController();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        int news = tabs.getMenuTabs().get(0).id;
        int saved = tabs.getMenuTabs().get(1).id;

        // a screen pushed in the first tab stays there while another tab is shown
        activity.navigate(NavGraphDirections.actionGlobalDynamicTimeline().setFeedId("daily"));
        StartApp.run(300);
        assertEquals(R.id.dynamic_timeline_fragment, tabs.getCurrentDestination().getId());
        bottom.setSelectedItemId(saved);
        StartApp.run(300);
        assertEquals("saved", tabs.getCurrentNavHostFragment().getTag());
        assertEquals(tabs.getCurrentNavHostFragment().getNavController().getGraph().getStartDestinationId(),
                tabs.getCurrentDestination().getId());

        // back returns to the previous tab as it was left
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(300);
        assertEquals("news", tabs.getCurrentNavHostFragment().getTag());
        assertEquals(R.id.dynamic_timeline_fragment, tabs.getCurrentDestination().getId());

        // reselecting the item pops to the tab's root; there the root's own reselect goes to the first feed
        bottom.setSelectedItemId(news);
        StartApp.run(300);
        assertTrue(currentRoot(activity) instanceof TimelineGroupFragment);
        ViewPager2 pager = currentRoot(activity).requireView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        StartApp.run(300);
        bottom.setSelectedItemId(news);
        StartApp.run(300);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    private static TabContainerActivity start() throws InterruptedException {
        return (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
    }

    private static Fragment currentRoot(TabContainerActivity activity) {
        NavHostFragment host = activity.getMultiStackNavController().getCurrentNavHostFragment();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static List<String> timelineTabs(TabContainerActivity activity) {
        TabLayout tabbar = currentRoot(activity).requireView().findViewById(R.id.tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabbar.getTabCount(); i++) {
            titles.add(((TextView) tabbar.getTabAt(i).getCustomView()).getText().toString());
        }
        return titles;
    }
}
