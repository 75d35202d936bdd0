package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The web tab (J12), the bridge its page talks to (J13) and a page adding a story to the
 * calendar (J25), from the app's start.
 */
@RunWith(AndroidJUnit4.class)
public class WebViewFragmentTest {
    private static final String WEB_PAGE = "https://localhost:8443/web/index.html";
    private static PublisherServer server;

    private TabContainerActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT " + t); e.printStackTrace(System.out); }); // DEBUG
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openWebTab() throws Exception {
        activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        bar.setSelectedItemId(App.getConfig().tab("web").id);
        StartApp.run(500);
    }

    @Test
    public void managedTabLoadsItsPageAndItsLinksOpenTheSearchPage() throws Exception {
        Fragment tab = currentScreen();
        assertTrue(tab instanceof WebViewFragment);
        ShadowWebView web = shadowOf(webView(tab));
        assertEquals(WEB_PAGE, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("pugpigBridgeService"));

        // the page's search link goes to the app, which opens the search page over the tab
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(tab), request("https://localhost:8443/c/search?q=rain")));
        StartApp.run(500);
        Fragment search = currentScreen();
        assertTrue(search instanceof WebContentFragment);
        ShadowWebView searchWeb = shadowOf(webView(search));
        assertEquals("https://localhost:8443/bolt_search.html?q=rain", searchWeb.getLastLoadedUrl());
        assertNotNull(searchWeb.getJavascriptInterface("pugpigBridgeService"));
    }

    @Test
    public void unmanagedTabOpensTheLinkedPageWithoutBridgeOrLinkHandling() throws Exception {
        String page = WEB_PAGE + "?from=link";
        App.handleDeepLink(activity, Uri.parse("https://localhost:8443/t/help/"
                + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP)));
        StartApp.run(500);

        Fragment help = currentScreen();
        assertTrue(help instanceof WebViewFragment);
        ShadowWebView web = shadowOf(webView(help));
        assertEquals(page, web.getLastLoadedUrl());
        assertNull(web.getJavascriptInterface("pugpigBridgeService"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView(help), request("https://localhost:8443/c/search?q=rain")));
    }

    @Test
    public void pageBridgeReadsStateChangesSettingsNavigatesAndAddsToTheCalendar() throws Exception {
        WebView webView = webView(currentScreen());
        PugpigBridgeService bridge = (PugpigBridgeService) shadowOf(webView).getJavascriptInterface("pugpigBridgeService");

        assertEquals("inactive", new JSONObject(bridge.authorisationStatus()).getString("state"));

        // a value the page stores is read back, and pushed to the page as a keystore update
        bridge.storeSet("{\"key\":\"edition.font\",\"value\":\"serif\"}");
        assertEquals("\"serif\"", bridge.storeGet("\"edition.font\""));
        StartApp.run(300);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("pugpigUpdate('storeGet', {\"key\":\"edition.font\"}"));

        // an event story goes to the calendar; a story without dates does not
        Application app = ApplicationProvider.getApplicationContext();
        bridge.addToCalendar("{\"id\":\"e1\",\"title\":\"Town fair\",\"location\":\"Market square\","
                + "\"startdate\":\"2024-06-01T10:00:00Z\",\"enddate\":\"2024-06-01T18:00:00Z\"}");
        StartApp.run(200);
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Town fair", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Market square", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1717236000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1717264800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        bridge.addToCalendar("{\"id\":\"d1\",\"title\":\"Town hall opens its doors\",\"startdate\":\"2024-05-01T09:00:00Z\"}");
        StartApp.run(200);
        assertNull(shadowOf(app).getNextStartedActivity());

        // the tab's bridge opens the audio player
        bridge.openAudioPlayer();
        StartApp.run(500);
        assertEquals(R.id.audio_player_fragment, activity.getMultiStackNavController().getCurrentDestination().getId());
    }

    private Fragment currentScreen() {
        return activity.getMultiStackNavController().getCurrentNavHostFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static WebView webView(Fragment screen) {
        return screen.requireView().findViewById(R.id.webview);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
