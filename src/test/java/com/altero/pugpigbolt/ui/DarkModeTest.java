package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The dark-mode setting: choosing Dark in the settings tab brings the tabs back in night mode with
 * the dark theme's colours, and Light brings the light theme's back.
 */
@RunWith(AndroidJUnit4.class)
public class DarkModeTest {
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
        assertEquals(Color.parseColor("#FFFFFF"), tabBarColour(tabs));

        tabs = choose(tabs, "Dark");
        assertEquals(Configuration.UI_MODE_NIGHT_YES, tabs.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Color.parseColor("#121212"), tabBarColour(tabs));

        tabs = choose(tabs, "Light");
        assertEquals(Configuration.UI_MODE_NIGHT_NO, tabs.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Color.parseColor("#FFFFFF"), tabBarColour(tabs));
    }

    /** Picks the appearance option in the settings tab; returns the activity that then shows. */
    private static Activity choose(Activity tabs, String option) throws Exception {
        BottomNavigationView bar = tabs.findViewById(R.id.bottom_navigation);
        bar.setSelectedItemId(App.getConfig().tab("settings").id);
        StartApp.run(500);
        View button = find(tabs.getWindow().getDecorView(), option);
        assertNotNull(option, button);
        button.performClick();
        StartApp.run(1000);
        Activity shown = App.foregroundActivity();
        assertNotSame(tabs, shown);
        return shown;
    }

    private static int tabBarColour(Activity tabs) {
        return ((ColorDrawable) tabs.findViewById(R.id.bottom_navigation).getBackground()).getColor();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
