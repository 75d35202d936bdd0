/*
 * Tests the app's log file, written by App.getLog to logs/PugpigBolt.txt in the files directory.
 * Writing happens in the background, so flushed logs a unique warning and polls the file until
 * that warning appears, returning the whole text. Both tests read the file only through flushed.
 * One test walks every user level and checks which messages each records; the other writes past
 * the size cap and checks that the file was trimmed from its front.
 */
package com.altero.pugpigbolt.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's log file, as App.init sets it up: what each user level records, and its size cap. */
@RunWith(AndroidJUnit4.class)
public class LogTest {

    private static File logFile() {
        return new File(App.getContext().getFilesDir(), "logs/PugpigBolt.txt");
    }

    /** Logs a warning (recorded at every level) and waits until the writer has put it in the file. */
    private static String flushed(Log log) throws Exception {
        // nanoTime makes each marker unique, so text left by an earlier call cannot satisfy the
        // wait.
        String marker = "flush-" + System.nanoTime();
        log.w(marker);
        // 200 tries of 50 ms give the writer up to ten seconds.
        for (int i = 0; i < 200; i++) {
            if (logFile().exists()) {
                String text = new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
                if (text.contains(marker)) {
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("log writer never wrote " + marker);
    }

    @Test
    public void eachUserLevelRecordsItsOwnAndLessDetailedMessages() throws Exception {
        Log log = App.getLog();
        Log.LogLevel before = log.getUserLogLevel();
        try {
            for (Log.LogLevel level : Log.LogLevel.values()) {
                log.setUserLogLevel(level);
                // A unique tag for each level keeps lines written at earlier levels from matching.
                String run = level + "-" + System.nanoTime();
                log.v("verbose %s", run);
                log.d("debug %s", run);
                log.i("info %s", run);
                log.w("warn %s", run);
                String text = flushed(log);
                // Lines carry a single level letter and a space before the message.
                assertTrue(level + " records warnings", text.contains(" W warn " + run));
                // Info should be present exactly when atLeast(INFO) holds for the current level.
                assertEquals(level + " records info", level.atLeast(Log.LogLevel.INFO), text.contains(" I info " + run));
                assertEquals(level + " records debug", level.atLeast(Log.LogLevel.DEBUG), text.contains(" D debug " + run));
                // Only VERBOSE records verbose messages.
                assertEquals(level + " records verbose", level == Log.LogLevel.VERBOSE, text.contains(" V verbose " + run));
            }
            // the user's choice outlives the log object, as it does an app restart
            log.setUserLogLevel(Log.LogLevel.VERBOSE);
            // A separate Log object reads the stored level, which shows the choice is saved
            // outside the object.
            assertEquals(Log.LogLevel.VERBOSE, new Log(App.getContext(), "PugpigBolt", 1024, false).getUserLogLevel());
        } finally {
            // The level is shared app state, so the original is restored for other tests.
            log.setUserLogLevel(before);
        }
    }

    @Test
    public void fileStaysUnderTheCapByDroppingItsOlderPart() throws Exception {
        Log log = App.getLog();
        // The cap must match what App.init passes, or the bounds below are wrong.
        int cap = AppUtils.isDebugMode() ? 512 * 1024 : 4 * 1024 * 1024; // as App.init passes it
        // Each line's padding is 1000 x characters.
        String padding = new String(new char[1000]).replace('\0', 'x');
        // The count overshoots the cap by a quarter: with a cap of 524288 it is 524 + 131 = 655
        // lines of over 1000 bytes, enough to force a trim.
        int lines = cap / 1000 + cap / 4000;
        for (int i = 0; i < lines; i++) {
            log.w("line %d %s", i, padding);
        }
        String text = flushed(log);
        long size = logFile().length();
        assertTrue("size " + size + " within " + cap, size <= cap);
        // Trimming keeps more than a quarter of the cap, not an empty or tiny file.
        assertTrue("the newer part is kept", size > cap / 4);
        assertFalse("the oldest line is dropped", text.contains(" W line 0 "));
        assertTrue("the newest line is kept", text.contains(" W line " + (lines - 1) + " "));
        // (?s) lets the dot span newlines; the file must begin with a timestamp, so the trim cut
        // at a line boundary.
        assertTrue("the file starts at a whole line", text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [VDIW] .*"));
    }
}
