/*
 * Queues a media item so the mini player bar appears over the tabs, then builds a leftward swipe
 * that starts at the centre of the play/pause control. The events are dispatched through the
 * window's decor view, so they take the normal touch route to the bar. Since MotionLayout advances
 * only as it draws, each move and each settling round draws the bar onto an off-screen canvas. The
 * test passes only when the bar's progress reaches exactly 1.
 */
package com.altero.pugpigaudio.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.service.AudioServiceConnection;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The mini player over the tabs, in a process of its own as the audio queue outlives a test: a
 * sideways swipe begun on its play control slides the bar open.
 */
@RunWith(AndroidJUnit4.class)
public class MiniAudioPlayerFragmentTest {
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
    public void swipeBegunOnPlayControlSlidesBarToItsEnd() throws Exception {
        JSONObject payload = new JSONObject().put("id", "briefing-1").put("url", "https://localhost:8443/audio/briefing.wav")
                .put("title", "Morning briefing");
        // Queued before launch, so the bar has an item to show when the tabs start.
        AudioServiceConnection.Companion.addMediaItem(App.getContext(), MediaItemExtKt.initMediaItem(payload, null), false, false);
        // seen before, so it slides no hint at this start
        App.getAudioPreferences().setHasShownMiniPlayer(true);
        TabContainerActivity activity = (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
        MotionLayout bar = (MotionLayout) activity.getSupportFragmentManager().findFragmentById(R.id.mini_audio_player_fragment).requireView();
        // until returns a boolean rather than asserting, hence the assertTrue around it.
        assertTrue(StartApp.until(bar::isShown, 5000));

        View playPause = bar.findViewById(R.id.play_pause);
        int[] at = new int[2];
        playPause.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner, so half the size is added. For example, a
        // 48x48 control at (300, 40) gives x=324, y=64.
        float x = at[0] + playPause.getWidth() / 2f, y = at[1] + playPause.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        // MotionLayout moves on as it draws, which a device does each frame
        Canvas frame = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves 16 apart in time and 12 px left each, at a fixed y. At i=4 the finger is
            // at x-48, 64 after the down.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x - 12 * i, y, 0));
            bar.draw(frame);
        }
        // Released where the last move ended, 16 after it, so the up adds no extra distance.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x - 48, y, 0));
        // Up to 20 rounds of StartApp.run(50), each followed by a draw, ending early once progress
        // reaches 1.
        for (int i = 0; i < 20 && bar.getProgress() < 1f; i++) {
            StartApp.run(50);
            bar.draw(frame);
        }
        // A delta of 0 demands exactly 1f, the end of the transition.
        assertEquals(1f, bar.getProgress(), 0f);
    }
}
