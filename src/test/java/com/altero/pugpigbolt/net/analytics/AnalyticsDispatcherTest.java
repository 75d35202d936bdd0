/*
 * Checks that AnalyticsDispatcher, as App builds it from the config, holds the Firebase and
 * Mixpanel providers, and that events reach Mixpanel's stored queue only while tracking is
 * enabled. The test reads that queue straight from the Mixpanel library's SQLite database, polling
 * until the wanted event appears, because the library writes it on its own worker thread. Turning
 * tracking off opts Mixpanel out, and a new dispatcher then reports itself disabled too.
 */
package com.altero.pugpigbolt.net.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.modules.AnalyticsFirebase;
import com.altero.pugpigbolt.modules.AnalyticsMixPanel;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Events reach the providers App builds from config.json, until tracking consent is turned off. */
@RunWith(AndroidJUnit4.class)
public class AnalyticsDispatcherTest {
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
    public void eventReachesConfiguredProvidersUntilConsentIsTurnedOff() throws Exception {
        AnalyticsDispatcher analytics = App.getAnalytics();
        assertNotNull(analytics.getProviderByName(AnalyticsFirebase.class.getCanonicalName()));
        assertNotNull(analytics.getProviderByName(AnalyticsMixPanel.class.getCanonicalName()));
        // Push handling is routed to the Firebase provider.
        assertTrue(analytics.pushDispatcher instanceof AnalyticsFirebase);

        analytics.trackDarkModeToggle();
        assertTrue(queuedMixpanelEvents("BoltDarkModeToggle").contains("\"BoltDarkModeToggle\""));

        // as the analytics consent screen does when the user turns tracking off
        analytics.trackAnalyticsTrackingToggled(false);
        analytics.setEnabled(false);
        assertTrue(mixpanel().hasOptedOutTracking());
        analytics.trackSpreadModeToggle("off");
        // A newly built dispatcher also reports disabled, so the setting outlives this instance.
        assertFalse(new AnalyticsDispatcher().isEnabled());

        analytics.setEnabled(true);
        analytics.trackTextResize(1.25);
        String queued = queuedMixpanelEvents("BoltTextResize");
        // After tracking is turned back on, the new event is queued while the one sent during the
        // opt-out is absent, so it was dropped and not held back.
        assertTrue(queued.contains("\"BoltTextResize\""));
        assertFalse(queued.contains("\"BoltSpreadModeToggle\""));
    }

    private static MixpanelAPI mixpanel() {
        // Fetches the library's instance for the configured token; the same token selects the
        // queue rows in readQueue.
        return MixpanelAPI.getInstance(App.getContext(),
                App.getConfig().thirdPartyConfig.mixpanel.token, true, null, null, false);
    }

    /** The events the Mixpanel library has stored for sending, once its worker thread has stored the named one. */
    private static String queuedMixpanelEvents(String name) throws InterruptedException {
        String queued = "";
        // Polls at most 40 times, 100 apart, stopping once the quoted name appears; the quotes
        // keep a name from matching inside a longer one. If it never appears, the last reading is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 40 && !queued.contains('"' + name + '"'); i++) {
            StartApp.run(100);
            queued = readQueue();
        }
        return queued;
    }

    private static String readQueue() {
        Context context = App.getContext();
        StringBuilder events = new StringBuilder();
        // Opened read-only; each row's data column holds one stored event, and the events are
        // joined one per line.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT data FROM events WHERE token = ?",
                     new String[] {App.getConfig().thirdPartyConfig.mixpanel.token})) {
            while (cursor.moveToNext()) {
                events.append(cursor.getString(0)).append('\n');
            }
        } catch (RuntimeException notYetCreated) {
            return "";
        }
        return events.toString();
    }
}
