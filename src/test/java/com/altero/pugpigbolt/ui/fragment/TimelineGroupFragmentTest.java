package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The news tab's timeline group when the catalogue cannot be had. */
@RunWith(AndroidJUnit4.class)
public class TimelineGroupFragmentTest {
    private PublisherServer server;

    /** The stand-in's certificate is trusted from the app's start on; the server itself stays down. */
    @BeforeClass
    public static void trustTheServer() throws IOException {
        StartApp.startServer().stop();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheTimelineShowsItsErrorAndRetryLoadsItOnceTheServerIsBack() throws Exception {
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        View error = activity.findViewById(R.id.timelinegroup_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(List.of(), timelineTabs(activity));

        server = StartApp.startServer();
        error.findViewById(R.id.loading_error_retry).performClick();
        StartApp.run(3000);

        assertEquals(View.GONE, error.getVisibility());
        assertEquals(List.of("Daily", "World"), timelineTabs(activity));
    }

    private static List<String> timelineTabs(TabContainerActivity activity) {
        Fragment group = activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        TabLayout tabbar = group.requireView().findViewById(R.id.tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabbar.getTabCount(); i++) {
            titles.add(((TextView) tabbar.getTabAt(i).getCustomView()).getText().toString());
        }
        return titles;
    }
}
