/*
 * Drives AppFirebaseMessagingService with a data message carrying a title, body, link and
 * campaign, then follows the posted notification's tap into the app. The notification is looked up
 * under id 101 in the shadow NotificationManager, and its content intent must target
 * LauncherActivity with the link as data. Launching that intent must end on TabContainerActivity
 * with the saved tab selected in the bottom navigation.
 */
package com.altero.pugpigbolt.net.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A push message with a link posts a notification; its tap opens the app on that link. */
@RunWith(AndroidJUnit4.class)
public class AppFirebaseMessagingServiceTest {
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
    public void pushWithLinkPostsNotificationWhoseTapOpensTheLink() throws Exception {
        Uri link = Uri.parse("https://localhost:8443/t/saved");
        RemoteMessage message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .addData("title", "Saved for later")
                .addData("body", "Your reading list is ready")
                .addData("deepLink", link.toString())
                .addData("PPCampaign", "reading-list")
                .build();
        // Robolectric creates the service, and the message is handed straight to onMessageReceived
        // without going through Firebase delivery.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message);

        Context context = App.getContext();
        // 101 is the id the test expects the service to post under; for any other id the lookup
        // finds nothing, and the next line fails.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Your reading list is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow returns the intent wrapped in the pending intent, so it can be checked and
        // launched without being sent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(link, tap.getData());

        Activity shown = StartApp.launch(tap, 8000);
        assertTrue(shown instanceof TabContainerActivity);
        assertEquals(link, shown.getIntent().getData());
        BottomNavigationView tabs = shown.findViewById(R.id.bottom_navigation);
        // The selected item must be the config's saved tab, the tab named in the link's path.
        assertEquals(App.getConfig().tab("saved").id, tabs.getSelectedItemId());
    }
}
