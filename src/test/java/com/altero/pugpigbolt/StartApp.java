/*
 * Boots the whole app under Robolectric as a device would and saves its first screen. A
 * PublisherServer is started once for the class. launch builds LauncherActivity, then keeps
 * polling the application's queue of started intents, building each in-app activity it finds and
 * recording intents aimed outside the app in outside. run and until move the main looper on in 50
 * ms steps of real time, so worker threads and animations progress while the caller waits. start
 * prints the final activity's visible view tree and draws its decor view into a bitmap that it
 * saves as a PNG.
 */
package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README), not a test: the host's part of starting the app. With the stand-in
 * publisher server up, Robolectric starts the Application and LauncherActivity, follows the
 * activities it starts until the first screen shows, then prints its view tree and writes a PNG
 * of it to target/start.png. Surefire leaves it out unless asked for by name (-Dtest=StartApp).
 */
@RunWith(AndroidJUnit4.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Kept so stopServer can stop the same instance after every test in the class.
     */
    private static PublisherServer server;
    /** The last intent that launch saw started outside the app (the browser's, for one). */
    public static Intent outside;

    /** Starts the stand-in publisher server before the Application's onCreate. */
    public static PublisherServer startServer() throws IOException {
        // The content folder and truststore paths are relative to the working directory, so the
        // run must start in the module folder.
        return new PublisherServer(new File("../stubs/content"), PublisherServer.DEFAULT_PORT,
                new File("target/stubs-truststore.p12")).start().trustIt();
    }

    @BeforeClass
    public static void server() throws IOException {
        // Sends Android log output to stdout, so the app's own log lines show in the run's output.
        ShadowLog.stream = System.out;
        server = startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper for a while, as the device would between frames. */
    public static void run(long millis) throws InterruptedException {
        // The loop is bounded by wall-clock time: run(200) makes about four passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // the frame clock moves on with the time, so animations that keep asking for frames end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads time to post results, which the next idle
            // then delivers.
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before each step, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        // It is tested once more, so a condition that became true during the last step still
        // reports true.
        return condition.getAsBoolean();
    }

    /** Starts LauncherActivity and each activity it starts in turn; returns the last one. */
    public static Activity launch(Intent first, long millis) throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, first).setup().get();
        long end = System.currentTimeMillis() + millis;
        // The loop always uses the full time rather than stopping at the first new screen, so
        // activities started later, say after a timer, are still followed.
        while (System.currentTimeMillis() < end) {
            run(200);
            // Only one intent is taken per pass, so a second intent started in the same 200 ms is
            // handled on the next pass.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with no component is implicit, such as a browser's ACTION_VIEW; it is
            // recorded, not built.
            if (next != null && next.getComponent() == null) {
                System.out.println("Started outside the app: " + next);
                outside = next;
            } else if (next != null) {
                try {
                    // The previous activity is neither finished nor destroyed here; only the
                    // newest is kept and returned.
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    // An activity class missing from the classpath ends the run rather than being
                    // skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), 15000);
        View root = activity.getWindow().getDecorView();
        System.out.println("First screen: " + activity.getClass().getName());
        print(root, "");
        // The size is the decor view's size after layout; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The unsigned shift keeps the top byte, which is nonzero for aapt resource ids.
        // View.NO_ID, -1, shifts to 255, so it is printed too, as #-1 through name's fallback.
        String id = (view.getId() >>> 24) != 0 ? " #" + name(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // unknown id; the raw decimal id is printed instead.
            return Integer.toString(view.getId());
        }
    }
}
