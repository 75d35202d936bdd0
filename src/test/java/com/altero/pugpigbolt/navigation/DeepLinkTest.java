package com.altero.pugpigbolt.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.UrlActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Links into the app: a URL handed to UrlActivity at a cold start, and links handed to the running
 * tabs through App.handleDeepLink, one per branch of handleBoltDeepLink.
 */
@RunWith(AndroidJUnit4.class)
public class DeepLinkTest {
    private static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * One app start per JVM (the app's state lives in statics), so the cases run in turn in the
     * running app, one per branch.
     */
    @Test
    public void linksOpenTheirScreens() throws Exception {
        // UrlActivity: a cold start with an article URL goes through LauncherActivity to the tabs,
        // which open it in the story reader
        Uri article = Uri.parse("https://localhost:8443/stories/daily/d1.html");
        Robolectric.buildActivity(UrlActivity.class, new Intent(Intent.ACTION_VIEW, article)).setup();
        Intent next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(article, next.getData());
        TabContainerActivity tabs = (TabContainerActivity) StartApp.launch(next, 6000);
        assertEquals("article", R.id.content_group_fragment, destination(tabs));

        // /t/<tab> selects that tab
        link(tabs, "https://localhost:8443/t/settings");
        assertEquals("tab", R.id.settings_fragment, destination(tabs));

        // /d/id-<feed> opens the edition's timeline
        link(tabs, "https://localhost:8443/d/id-mag-1");
        assertEquals("edition", R.id.dynamic_timeline_fragment, destination(tabs));

        // /c/<command>: sign in
        link(tabs, "https://localhost:8443/c/signin");
        assertEquals("command", R.id.sign_in_fragment, destination(tabs));

        // /c/pushpermissions: a permission not yet denied is asked for; once denied, the link goes
        // to the app's settings
        link(tabs, "https://localhost:8443/c/pushpermissions");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tabs).getNextStartedActivity().getAction());
        shadowOf(tabs.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        link(tabs, "https://localhost:8443/c/pushpermissions");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(tabs).getNextStartedActivity().getAction());

        // another domain goes out of the app, to the device's browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(browser, web);
        link(tabs, "https://example.org/page.html");
        Intent out = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("example.org", out.getData().getHost());
        assertEquals("/page.html", out.getData().getPath());
        assertNull(out.getComponent());
        assertEquals("external", R.id.sign_in_fragment, destination(tabs));
    }

    /** Hands the running tabs a link, as the app's screens do. */
    private static void link(TabContainerActivity tabs, String url) throws Exception {
        App.handleDeepLink(tabs, Uri.parse(url));
        StartApp.run(500);
    }

    private static int destination(TabContainerActivity tabs) {
        return tabs.getMultiStackNavController().getCurrentDestination().getId();
    }
}
