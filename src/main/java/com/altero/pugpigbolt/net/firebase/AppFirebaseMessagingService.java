package com.altero.pugpigbolt.net.firebase;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.analytics.Push;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Firebase version of the Bolt Push Notifications Handler
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    public static final String PAYLOAD_DOWNLOAD_IDS = "download_ids";

    /**
     * Last token seen from onNewToken or getFCMToken; null until one arrives.
     */
    public static String activeFCMToken;

    // this gets called when a new token is generated.
    @Override
    public void onNewToken(String fcmToken) {
        App.getLog().i("Firebase token updated: %s", fcmToken);

        activeFCMToken = fcmToken;
        Push push = App.getAnalytics().pushDispatcher;
        // The analytics push dispatcher may be absent, in which case the token is only kept
        // locally.
        if (push!=null) push.onNewToken(fcmToken);
    }

    /** Handles messages received by FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("Firebase onMessageReceived: %s", remoteMessage.getFrom());

        final Push push = App.getAnalytics().pushDispatcher;
        // Without a push dispatcher nothing is handled, not even the download list in the payload.
        if (push!=null){
            // Handle any custom deeplink stuff
            push.onMessageReceived(remoteMessage);

            // Handle any background downloads
            String download_ids = push.retrieveValueFromPayload(remoteMessage, PAYLOAD_DOWNLOAD_IDS);
            download(download_ids);
        }
    }

    /**
     * Processes a launch notification: downloads any editions listed in "download_ids"
     * and asks the push dispatcher for a deeplink.
     * @param extras the launch Bundle this can be null, returns null if no new Uri
     * @return the launch Uri containing any deeplink passed by the payload
     */
    static public @Nullable
    Uri processLaunchNotification(@Nullable Bundle extras) {
        // A launch with no extras carries no notification, so there is nothing to download or link
        // to.
        if (extras == null) return null;

        String download_ids = extras.getString(PAYLOAD_DOWNLOAD_IDS);
        // Downloads start before the deeplink lookup and run even when no push dispatcher exists.
        download(download_ids);

        Push push = App.getAnalytics().pushDispatcher;
        if (push!=null){
            return push.getDeeplinkfromBundle(extras);
        }

        return null;
    }

    /**
     * Takes a comma separated list of edition IDs; null does nothing, and blank entries such as in
     * "a, ,b" are skipped, so only "a" and "b" are downloaded.
     */
    public static void download(String download_ids) {
        if (download_ids != null) {
            App.getLog().i("Background push activated, downloading feeds: (%s)", download_ids);

            // Entries are trimmed, so "a, b" yields the IDs "a" and "b".
            List<String> idList = Arrays.stream(download_ids.split(",")).map(String::trim).collect(Collectors.toList());
            for (String editionId : idList) {
                if (!TextUtils.isEmpty(editionId)) {
                    App.getEditionLibrary().download(editionId, DownloadMethod.Push);
                }
            }
        }
    }

    /**
     * Get the Firebase token for this installation on this app.
     */
    public static void getFCMToken() {
        // Without an initialised Firebase app, getInstance would fail, so the token request is
        // skipped.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    activeFCMToken=task.getResult();
                }
                else
                {
                    // On failure the previous token is kept.
                    App.getLog().w("Firebase token request failed");
                }
            });
        }
    }
}
