/*
 * Drives the audio stack end to end under Robolectric. A media item built from a JSON payload is
 * queued through the static addMediaItem, and then a separate AudioServiceConnection is started
 * whose Screen delegate records the browser, the queue and the playing flag as callbacks arrive.
 * The test polls those fields with waitFor, so each assert runs only after the matching callback.
 * It then launches the tabs, opens the full player, taps download and checks the cached bytes
 * against the stub file. Last, it opens the payload's actions sheet and follows go_to_parent to
 * the story page.
 */
package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * An item queued through AudioServiceConnection reaches the player service's queue and plays;
 * the full player downloads it, and its actions sheet goes to its story.
 */
@RunWith(AndroidJUnit4.class)
public class AudioServiceConnectionTest {
    /**
     * Shared by the class: started once before the test and stopped after it.
     */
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
    public void queuedItemPlaysDownloadsAndGoesToItsStory() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // the device's network reaches the internet, which downloads wait for
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever getActiveNetwork returns, so any check of the
        // active network's capabilities sees VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        Uri artwork = Uri.parse("https://localhost:8443/img/daily.png");
        String audio = "https://localhost:8443/audio/briefing.wav";
        // userDefinedUrl is the page that go_to_parent later leads to; the last assert checks that
        // the loaded URL ends with /stories/daily/d1.html.
        JSONObject payload = new JSONObject().put("id", "briefing-1").put("url", audio).put("title", "Morning briefing")
                .put("image", artwork.toString()).put("userDefinedUrl", "https://localhost:8443/stories/daily/d1.html");
        MediaItem item = MediaItemExtKt.initMediaItem(payload, null);
        // The item is queued before any connection below exists, so the new connection must pick
        // it up from the queue already held.
        AudioServiceConnection.Companion.addMediaItem(context, item, false, false);

        // a screen's own connection, as the players hold one
        Screen screen = new Screen();
        AudioServiceConnection connection = new AudioServiceConnection(context, screen, new Bundle());
        connection.onStart();
        // Exactly one item is expected: a leftover or duplicate entry would keep the size off 1,
        // and waitFor then fails.
        waitFor(() -> screen.items.size() == 1);
        // Read through the connection rather than screen.items, so both the delegate callback and
        // the connection's own list are exercised.
        MediaItem queued = connection.getMediaItems().get(0);
        assertEquals("Morning briefing", MediaItemExtKt.getTitle(queued));
        assertEquals(artwork, MediaItemExtKt.getArtworkUri(queued));

        screen.browser.play();
        waitFor(() -> screen.playing);
        assertTrue(screen.browser.getPlayWhenReady());
        screen.browser.pause();
        waitFor(() -> !screen.playing);
        assertFalse(screen.browser.getPlayWhenReady());
        // on a slow machine the two-second track may have ended before the pause; back to its start
        screen.browser.seekTo(0, 0);
        // Released before the activity starts, so only the players' own connections remain.
        connection.onStop();

        // the full player downloads the item playing now into the cache, and shows it downloaded
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        activity.navigate(NavGraphDirections.actionGlobalAudioPlayer());
        StartApp.run(500);
        // screen() returns the primary navigation fragment of the current stack, which is the
        // player just navigated to.
        View player = screen(activity).requireView();
        assertEquals("Audio", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        // The title is filled in after the player connects, so it is polled rather than read once.
        waitFor(() -> "Morning briefing".equals(((TextView) player.findViewById(R.id.track_title)).getText().toString()));
        player.findViewById(R.id.download).performClick();
        waitFor(() -> player.findViewById(R.id.downloaded_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
        // Bytes cached from offset 0 with C.LENGTH_UNSET, meaning to the end, must equal the stub
        // file's size, so a partial download fails. The path is resolved against the working
        // directory.
        assertEquals(new File("../stubs/content/audio/briefing.wav").length(), AudioPlayerCache.INSTANCE.getCache().getCachedBytes(audio, 0, C.LENGTH_UNSET));

        // "Go to story" in the item's actions sheet, opened by a page
        AudioUtil.handleAudioPayload(activity, payload);
        StartApp.run(500);
        Fragment sheet = activity.getMultiStackNavController().getCurrentNavHostFragment().getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof AudioActionsFragment).findFirst().get();
        sheet.requireView().findViewById(R.id.go_to_parent).performClick();
        StartApp.run(2000);
        assertEquals(R.id.content_group_fragment, activity.getMultiStackNavController().getCurrentDestination().getId());
        WebView page = screen(activity).requireView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/stories/daily/d1.html"));
    }

    private static Fragment screen(TabContainerActivity activity) {
        return activity.getMultiStackNavController().getCurrentNavHostFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Runs up to 100 rounds of StartApp.run(100) and stops as soon as the condition holds. For
     * example, a condition that turns true after the third round costs three rounds. The final
     * assert turns a timeout into a failure rather than a silent pass.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            StartApp.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the latest value of each callback for waitFor lambdas to read. items starts as an
     * empty list, so the size check works before the first callback.
     */
    private static class Screen extends AudioServiceConnection.Companion.SimpleDelegate {
        MediaBrowser browser;
        List<MediaItem> items = List.of();
        boolean playing;

        @Override
        public void onAudioServiceConnected(AudioServiceConnection connection, MediaBrowser mediaBrowser) {
            browser = mediaBrowser;
        }

        @Override
        public void onMediaItemsChanged(List<MediaItem> mediaItems) {
            items = mediaItems;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState, boolean isPlaying) {
            playing = isPlaying;
        }
    }
}
