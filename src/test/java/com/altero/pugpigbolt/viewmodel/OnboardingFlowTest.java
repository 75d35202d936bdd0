package com.altero.pugpigbolt.viewmodel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.TestBoltApplication;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.fragment.OnboardingGroupFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * First use: with a bundle that has a help screen, the first start shows the onboarding over the
 * tabs; once it is finished, the next start goes straight to the tabs.
 */
@RunWith(AndroidJUnit4.class)
@Config(application = OnboardingFlowTest.HelpScreenBundleApplication.class)
public class OnboardingFlowTest {
    private static PublisherServer server;

    /**
     * The host's part: before this start, the app holds a downloaded bundle update (the packaged
     * bundle with one help screen added to its config) as its active configuration.
     */
    public static class HelpScreenBundleApplication extends TestBoltApplication {
        @Override
        public void onCreate() {
            activateBundle("{\"help_screens\": [{\"name\": \"welcome\", \"type\": \"help_screen\"}]}");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartShowsOnboardingOnce() throws Exception {
        TabContainerActivity tabs = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        assertEquals(R.id.onboarding_fragment, destination(tabs));

        View page = onboarding(tabs).requireView();
        assertEquals("Welcome", ((TextView) page.findViewById(R.id.onboarding_title)).getText().toString());
        TextView next = page.findViewById(R.id.onboarding_nextbutton);
        assertEquals("Get started", next.getText().toString());
        next.performClick();
        StartApp.run(500);
        assertEquals(R.id.timeline_group_fragment, destination(tabs));

        // the user leaves the app and opens it again
        tabs.finish();
        tabs = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        assertEquals(R.id.timeline_group_fragment, destination(tabs));
    }

    private static OnboardingGroupFragment onboarding(TabContainerActivity tabs) {
        for (Fragment fragment : tabs.getMultiStackNavController().getCurrentNavHostFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof OnboardingGroupFragment) {
                return (OnboardingGroupFragment) fragment;
            }
        }
        throw new AssertionError("no onboarding shown");
    }

    private static int destination(TabContainerActivity tabs) {
        return tabs.getMultiStackNavController().getCurrentDestination().getId();
    }
}
