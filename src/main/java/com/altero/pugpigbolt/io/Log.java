/*
 * Records app messages at four detail levels, writing each accepted message to logcat at once and
 * queueing a timestamped copy for a text file. log() checks the user's level, formats the message
 * and hands the line to a single daemon writer thread. append() then writes the line and calls
 * dropOlderHalf() once the file passes maxSize. The chosen level is read lazily from UserDefaults
 * and cached in userLogLevel, guarded by the object's lock. getExportUri() shares the same file
 * through App's Share.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's log. Messages take printf-style arguments and go to logcat and to a text file, which
 * the log screen shows and the support e-mail attaches. The file is kept under the given size by
 * dropping its older half whenever it grows past it. Which levels are recorded is a user setting.
 */
public class Log {

    /**
     * Levels in increasing detail; a level records its own messages and those of the levels
     * before it.
     */
    public enum LogLevel {
        /**
         * Declaration order sets the ordinal that atLeast compares, from WARN at 0 up to VERBOSE
         * at 3.
         */
        WARN, INFO, DEBUG, VERBOSE;

        /**
         * True when this level is as detailed as the other one or more.
         */
        public boolean atLeast(LogLevel other) {
            // Example: a user level of DEBUG (2) checked against INFO (1) gives true, so INFO
            // messages are kept; checked against VERBOSE (3) it gives false.
            return ordinal() >= other.ordinal();
        }
    }

    /**
     * The key under which the chosen level's enum name is stored.
     */
    private static final String UserLogLevelKey = "com.altero.pugpigbolt.log.level";

    private final String tag;
    private final File file;
    private final long maxSize;
    private final LogLevel defaultLevel;
    /**
     * Null until getUserLogLevel first reads it; after that it holds the cached choice.
     */
    private LogLevel userLogLevel;
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    // One writer thread keeps the messages in order and file access off the callers' threads.
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Log writer");
        // A daemon thread, so the writer does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param name  the logcat tag and the file name
     * @param maxSize  the largest size of the file, in bytes
     * @param debug  whether debug messages are recorded until the user picks a level
     */
    public Log(Context context, String name, int maxSize, boolean debug) {
        this.tag = name;
        // The file lives at <files dir>/logs/<name>.txt; the logs directory is created on the
        // first write, not here.
        this.file = new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), "logs/" + name + ".txt"));
        this.maxSize = maxSize;
        this.defaultLevel = debug ? LogLevel.DEBUG : LogLevel.INFO;
    }

    public void v(String format, Object... args) {
        log(LogLevel.VERBOSE, android.util.Log.VERBOSE, "V", format, args);
    }

    public void d(String format, Object... args) {
        log(LogLevel.DEBUG, android.util.Log.DEBUG, "D", format, args);
    }

    public void i(String format, Object... args) {
        log(LogLevel.INFO, android.util.Log.INFO, "I", format, args);
    }

    public void w(String format, Object... args) {
        log(LogLevel.WARN, android.util.Log.WARN, "W", format, args);
    }

    public synchronized LogLevel getUserLogLevel() {
        if (userLogLevel == null) {
            // A missing or unrecognised stored name leaves defaultLevel in place; names must match
            // exactly, e.g. "DEBUG" matches but "debug" does not.
            String stored = UserDefaults.settings.getString(UserLogLevelKey, null);
            userLogLevel = defaultLevel;
            for (LogLevel level : LogLevel.values()) {
                if (level.name().equals(stored)) {
                    userLogLevel = level;
                }
            }
        }
        return userLogLevel;
    }

    public synchronized void setUserLogLevel(LogLevel level) {
        userLogLevel = level;
        // apply() stores the value asynchronously, while the in-memory value takes effect at once.
        UserDefaults.settings.edit().putString(UserLogLevelKey, level.name()).apply();
    }

    /**
     * A content URI that other apps may read the log file through, or null when there is no
     * file or it cannot be shared.
     */
    @Nullable
    public Uri getExportUri() {
        Share share = App.getShare();
        // Gives null when there is no Share or no file yet, i.e. nothing has been logged.
        if (share == null || !file.exists()) {
            return null;
        }
        return share.externalUriForURL(FileUtils.fileURLWithPath(file.getPath()));
    }

    private void log(LogLevel level, int priority, String letter, String format, Object[] args) {
        // The level is checked before formatting, so a filtered message costs no String.format.
        if (!getUserLogLevel().atLeast(level)) {
            return;
        }
        String message = format(format, args);
        android.util.Log.println(priority, tag, message);

        // The timestamp is taken on the caller's thread, so it records the time of the call, not
        // of the write.
        String line = timestampFormat.format(new Date()) + " " + letter + " " + message + "\n";
        // The single writer runs lines in the order they were submitted.
        writer.execute(() -> append(line));
    }

    private static String format(String format, Object[] args) {
        // A null format is logged as the text "null" instead of throwing.
        if (format == null) {
            return "null";
        }
        // Without arguments the text is taken as is, so a '%' in it needs no escaping.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // On a bad pattern the raw format and the arguments are kept, e.g. "%d items" with "x"
            // gives "%d items [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    private void append(String line) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // Runs on every write, so a deleted logs directory is recreated.
                parent.mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(line.getBytes(StandardCharsets.UTF_8));
            }
            // Checked after the write, so the file can exceed maxSize by up to one line before it
            // is trimmed.
            if (file.length() > maxSize) {
                dropOlderHalf();
            }
        } catch (IOException e) {
            // Reported to logcat only, so a failing file write does not queue another file write.
            android.util.Log.w(tag, "log file write failed: " + e);
        }
    }

    /**
     * Keeps the newest half of the file, starting at a whole line.
     */
    private void dropOlderHalf() throws IOException {
        byte[] tail;
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // Example: with maxSize 1000 and a 1040-byte file, the last 500 bytes are kept, read
            // from offset 540.
            long keep = maxSize / 2;
            input.seek(input.length() - keep);
            tail = new byte[(int) keep];
            input.readFully(tail);
        }
        // Skips the cut line, up to and including its newline.
        int start = 0;
        // If the kept bytes hold no newline, start reaches the end and the file is rewritten
        // empty.
        while (start < tail.length && tail[start++] != '\n') { }
        try (FileOutputStream stream = new FileOutputStream(file, false)) {
            // Rewrites the file from the start; this runs on the writer thread, so no append can
            // interleave.
            stream.write(tail, start, tail.length - start);
        }
    }
}
