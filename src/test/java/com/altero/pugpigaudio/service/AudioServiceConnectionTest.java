package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigbolt.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J24: an item queued through AudioServiceConnection reaches the player service's queue and plays. */
@RunWith(AndroidJUnit4.class)
public class AudioServiceConnectionTest {

    @Test
    public void queuedItemReachesThePlayerWithTitleAndArtworkAndPlays() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Uri artwork = Uri.parse("https://localhost:8443/img/daily.png");
        MediaItem item = MediaItemExtKt.initMediaItem(new JSONObject()
                .put("id", "briefing-1")
                .put("url", Uri.fromFile(wav(new File(context.getCacheDir(), "briefing.wav"))).toString())
                .put("title", "Morning briefing")
                .put("image", artwork.toString()), null);
        AudioServiceConnection.Companion.addMediaItem(context, item, false, false);

        // a screen's own connection, as the players hold one
        Screen screen = new Screen();
        AudioServiceConnection connection = new AudioServiceConnection(context, screen, new Bundle());
        connection.onStart();
        waitFor(() -> screen.items.size() == 1);
        MediaItem queued = connection.getMediaItems().get(0);
        assertEquals("Morning briefing", MediaItemExtKt.getTitle(queued));
        assertEquals(artwork, MediaItemExtKt.getArtworkUri(queued));

        screen.browser.play();
        waitFor(() -> screen.playing);
        assertTrue(screen.browser.getPlayWhenReady());
        screen.browser.pause();
        waitFor(() -> !screen.playing);
        assertFalse(screen.browser.getPlayWhenReady());
        connection.onStop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            StartApp.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Two seconds of a quiet 8 kHz 16-bit mono PCM tone in a WAV file. */
    private static File wav(File file) throws IOException {
        int samples = 16000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(i / 4.0) * 1000));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file;
    }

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
