/*
 * Checks that the dark-mode setting reaches the running tabs screen and changes its colours. The
 * test launches the app against a stub publisher server that the class shares. It then stores and
 * applies each night mode in turn through choose, which waits for AppCompat to recreate the
 * activity and returns the new tabs. After each switch it checks both the night bits of the
 * resource configuration and the bottom bar's background colour, so a theme that changes the mode
 * but keeps its colours fails.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The dark-mode setting: Dark brings the tabs back in night mode with the dark theme's colours,
 * and Light brings the light theme's back.
 */
@RunWith(AndroidJUnit4.class)
public class DarkModeTest {
    /**
     * Started once before the test and stopped once after it; the launched app loads its content
     * from this server.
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
    public void darkModeSettingSwitchesThemeColours() throws Exception {
        Activity tabs = StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        // The app is expected to start in the light theme, so the first colour check runs before
        // any setting is stored.
        assertEquals(Color.parseColor("#FFFFFF"), tabBarColour(tabs));

        tabs = choose(tabs, AppCompatDelegate.MODE_NIGHT_YES);
        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, because uiMode also holds the
        // UI type bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, tabs.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Color.parseColor("#121212"), tabBarColour(tabs));

        // Switching back to light checks that the change works in both directions and not just
        // into night mode.
        tabs = choose(tabs, AppCompatDelegate.MODE_NIGHT_NO);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, tabs.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Color.parseColor("#FFFFFF"), tabBarColour(tabs));
    }

    /**
     * Stores the appearance setting and applies it as the settings screen does (its row stays
     * hidden under Robolectric, whose WebView reports no force-dark support); returns the tabs
     * that then show.
     */
    private static Activity choose(Activity tabs, int mode) throws Exception {
        App.setUserDarkmodeSetting(mode);
        // The mode is read back from App rather than passed straight through, so the stored value
        // is what gets applied.
        AppCompatDelegate.setDefaultNightMode(App.userDarkmodeSetting());
        // Runs the main looper so that the recreation has happened before the resumed activities
        // are inspected.
        StartApp.run(1000);
        // AppCompat recreates the running activities in the new mode
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (shown instanceof TabContainerActivity) {
                // If AppCompat had not recreated the activity, the old instance would still be the
                // resumed one and this would fail.
                assertNotSame(tabs, shown);
                return shown;
            }
        }
        // Reached when no TabContainerActivity is resumed after the mode change.
        throw new AssertionError("no tabs shown");
    }

    private static int tabBarColour(Activity tabs) {
        // The cast assumes the bottom navigation's background is a plain ColorDrawable; any other
        // drawable type throws ClassCastException.
        return ((ColorDrawable) tabs.findViewById(R.id.bottom_navigation).getBackground()).getColor();
    }
}
