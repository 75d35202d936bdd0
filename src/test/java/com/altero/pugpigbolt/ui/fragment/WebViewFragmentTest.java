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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The web tab, the bridge its page talks to and a page adding a story to the
 * calendar, from the app's start.
 */
@RunWith(AndroidJUnit4.class)
public class WebViewFragmentTest {
    private static final String WEB_PAGE = "https://localhost:8443/web/index.html";
    private static PublisherServer server;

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
    public void webTabBridgeSearchPageAndUnmanagedTab() throws Exception {
        activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 8000);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        bar.setSelectedItemId(App.getConfig().tab("web").id);
        StartApp.run(500);

        // the managed tab loads its page with the bridge
        Fragment tab = currentScreen();
        assertTrue(tab instanceof WebViewFragment);
        WebView webView = webView(tab);
        ShadowWebView web = shadowOf(webView);
        assertEquals(WEB_PAGE, web.getLastLoadedUrl());
        PugpigBridgeService bridge = (PugpigBridgeService) web.getJavascriptInterface("pugpigBridgeService");
        assertNotNull(bridge);

        // the page reads the app's state through the bridge
        assertEquals("inactive", new JSONObject(bridge.authorisationStatus()).getString("state"));

        // a value the page stores is read back, and pushed to the page as a keystore update
        bridge.storeSet("{\"key\":\"edition.font\",\"value\":\"serif\"}");
        assertEquals("\"serif\"", bridge.storeGet("\"edition.font\""));
        StartApp.run(300);
        assertTrue(web.getLastEvaluatedJavascript().contains("pugpigUpdate('storeGet', {\"key\":\"edition.font\"}"));

        // an event story goes to the calendar; a story without an end date does not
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

        // the page's search link goes to the app, which opens the search page over the tab
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://localhost:8443/c/search?q=rain")));
        StartApp.run(500);
        Fragment search = currentScreen();
        assertTrue(String.valueOf(search), search instanceof WebContentFragment);
        ShadowWebView searchWeb = shadowOf(webView(search));
        assertEquals("https://localhost:8443/bolt_search.html?q=rain", searchWeb.getLastLoadedUrl());
        assertNotNull(searchWeb.getJavascriptInterface("pugpigBridgeService"));

        // a link to the unmanaged tab opens the page it carries, with no bridge and no link handling
        String page = WEB_PAGE + "?from=link";
        App.handleDeepLink(activity, Uri.parse("https://localhost:8443/t/help/"
                + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP)));
        StartApp.run(500);
        Fragment help = currentScreen();
        assertTrue(String.valueOf(help), help instanceof WebViewFragment);
        ShadowWebView helpWeb = shadowOf(webView(help));
        assertEquals(page, helpWeb.getLastLoadedUrl());
        assertNull(helpWeb.getJavascriptInterface("pugpigBridgeService"));
        assertFalse(helpWeb.getWebViewClient().shouldOverrideUrlLoading(webView(help), request("https://localhost:8443/c/search?q=rain")));

        // back on the web tab's page, its bridge opens the audio player
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(500);
        assertEquals(R.id.web_view_fragment, activity.getMultiStackNavController().getCurrentDestination().getId());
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
