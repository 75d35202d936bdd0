/*
 * Checks the settings tab from a single app start: the rows the config lists and the screens they
 * open. It also covers the text size and spreads settings, the log screen with its support e-mail,
 * and the custom settings' log level. The whole flow runs as one test method because the app keeps
 * its state in statics, so each step continues in the app the previous step left behind. Rows are
 * found by collecting every TextView under the settings list and matching by title, and clicking a
 * title's parent view opens that row. After each navigation the test returns with the back
 * dispatcher and runs the looper before the next step.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings tab as the bundle's config lists its items, the custom (debug) settings, and
 * the log with its screen and support e-mail, from the app's start.
 */
@RunWith(AndroidJUnit4.class)
public class SettingsFragmentTest {
    /**
     * Shared by the class: started before the test and stopped after it.
     */
    private static PublisherServer server;

    /**
     * Held in a field so that currentScreen can reach the navigation controller from any step.
     */
    private TabContainerActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * One app start per JVM (the app's state lives in statics), so the cases run in turn in the
     * running app.
     */
    @Test
    public void itemsShowAndChangeWhatTheAppReadsAndLogsGoToSupport() throws Exception {
        activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        // Selects the settings tab by the id the config assigns to it, as a tap on the bottom bar
        // would.
        bar.setSelectedItemId(App.getConfig().tab("settings").id);
        StartApp.run(500);

        // the rows the config lists, as far as the signed-out app offers them (dark mode only
        // where the device's WebView can darken pages)
        Fragment settings = currentScreen();
        assertTrue(settings instanceof SettingsFragment);
        List<TextView> texts = new ArrayList<>();
        // The TextViews are gathered once, and later steps reuse them, so the settings view must
        // still be the same one when the test comes back from other screens.
        collectTexts(settings.requireView().findViewById(R.id.settings_list), texts);
        List<String> titles = new ArrayList<>();
        texts.forEach(text -> titles.add(text.getText().toString()));
        // Checks only that each title is present, not the order of the rows or the exact set.
        for (String title : new String[] {"Text size", "Show two pages side by side in landscape",
                "Sign in", "Redeem a voucher", "Edit timelines", "Choose your news", "Logs", "Custom settings"}) {
            assertTrue(title + " in " + titles, titles.contains(title));
        }

        // the edit-timelines and timeline-set rows open their screens
        row(texts, "Edit timelines").performClick();
        StartApp.run(500);
        assertTrue(String.valueOf(currentScreen()), currentScreen() instanceof EditTimelinesFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(500);
        row(texts, "Choose your news").performClick();
        StartApp.run(500);
        assertTrue(String.valueOf(currentScreen()), currentScreen() instanceof FeedSelectFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(500);

        // the text size slider moved to its last step: the size the pages read, and the broadcast
        List<String> received = new ArrayList<>();
        // Registered before the slider moves so the broadcast is caught, and unregistered right
        // after so it does not outlive the test.
        AppBroadcastReceiver receiver = AppBroadcastReceiver.register(App.getContext(),
                AppBroadcastReceiver.Action.TextSizeChanged, extras -> received.add("TextSizeChanged"));
        SeekBar slider = find(settings.requireView(), SeekBar.class);
        slider.setProgress(3);
        // setProgress on its own reports fromUser false, so the listener is called directly with
        // fromUser true, as a drag would report it.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 3, true);
        StartApp.run(200);
        receiver.unregister();
        // Step 3 is expected to map to a font size of 1.5, and the broadcast must have fired
        // exactly once.
        assertEquals(1.5, App.activeFontSize(), 0.001);
        assertEquals(List.of("TextSizeChanged"), received);

        // spreads off
        texts.stream().filter(text -> text.getText().toString().equals("Off")).findFirst().get().performClick();
        assertFalse(App.userAllowSpreadsSetting());

        // the log screen shows the app's log, and "Email logs" sends it to the config's support address
        App.getLog().i("support marker %d", 42);
        StartApp.run(300);
        Uri log = App.getLog().getExportUri();
        // The export URI is served under the app's FileProvider authority, so other apps can open
        // the attachment.
        assertEquals("com.altero.pugpigbolt.fileprovider", log.getAuthority());
        row(texts, "Logs").performClick();
        StartApp.run(500);
        LogFragment logScreen = (LogFragment) activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LogFragment).findFirst().get();
        // The log screen loads that same export URI into its web view.
        assertEquals(log.toString(), shadowOf((WebView) logScreen.requireView().findViewById(R.id.log_text)).getLastLoadedUrl());
        MaterialToolbar toolbar = logScreen.requireView().findViewById(R.id.toolbar);
        // Menu item id 1 is expected to be the e-mail action; the chooser it starts is read from
        // the application's started activities.
        toolbar.getMenu().performIdentifierAction(1, 0);
        Application app = ApplicationProvider.getApplicationContext();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // SEND_MULTIPLE allows more than one attachment, and the log URI must be among the
        // streams.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertArrayEquals(new String[] {"support@localhost"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The selector carries the support address as a mailto URI, alongside the address given in
        // EXTRA_EMAIL.
        assertEquals(Uri.parse("mailto:support@localhost"), email.getSelector().getData());
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(attachments), attachments.contains(log));
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(500);

        // the custom settings: the log level picked there is the one the log records
        row(texts, "Custom settings").performClick();
        StartApp.run(500);
        Fragment custom = currentScreen();
        assertTrue(String.valueOf(custom), custom instanceof CustomSettingsFragment);
        MaterialAutoCompleteTextView level = (MaterialAutoCompleteTextView)
                ((TextInputLayout) custom.requireView().findViewById(R.id.log_level)).getEditText();
        // The dropdown shows the name of the log's current user level when the screen opens.
        assertEquals(App.getLog().getUserLogLevel().name(), level.getText().toString());
        AdapterView.OnItemClickListener pick = level.getOnItemClickListener();
        // The listener is called with a null parent and view, so it must pick the level from the
        // position alone, here the ordinal of VERBOSE.
        pick.onItemClick(null, null, Log.LogLevel.VERBOSE.ordinal(), 0);
        assertEquals(Log.LogLevel.VERBOSE, App.getLog().getUserLogLevel());
    }

    private Fragment currentScreen() {
        // Returns the screen on top of the selected tab's stack, as in the other tab tests.
        return activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The row holding the given title. */
    private static View row(List<TextView> texts, String title) {
        // get() throws if no text matches the title, so a missing row fails the test there.
        return (View) texts.stream().filter(text -> text.getText().toString().equals(title)).findFirst().get().getParent();
    }

    private static void collectTexts(View view, List<TextView> texts) {
        // A depth-first walk that adds every TextView it finds, in layout order, without
        // descending into them.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first view of the given type in depth-first order, checking the view itself
        // before its children, or null if none exists.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
