/*
 * Exercises EditionLibrary against a PublisherServer. The first test downloads mag-1 through a
 * worker and repeats the download to see a run with nothing new. It then makes mag-2 fail by
 * stopping the server, rebuilds a library from the same JSON files to check what was saved, and
 * undownloads mag-1. The second test builds a library from a hand-written library.json in a temp
 * folder and shrinks the auto-archive periods before running garbage collection. StartApp.until
 * drives the main looper while the workers run.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.stubs.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Edition downloads through the FeedAssetsDownload worker, against the stand-in publisher server. */
@RunWith(AndroidJUnit4.class)
public class EditionLibraryTest {
    /**
     * This is reassigned when the first test restarts the server, so stopServer stops the running
     * instance.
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
    public void editionDownloadRecordsProgressAndASecondRunFindsItUnchanged() throws Exception {
        EditionLibrary library = App.getEditionLibrary();
        Cache cache = App.getDownloader().getCache();
        // The cache is checked by URL for a story page of mag-1 served by the server.
        HttpUrl page = HttpUrl.get("https://localhost:8443/stories/mag-1/m1.html");

        library.download("mag-1", DownloadMethod.User);
        // downloading from the request on, not downloaded before the worker has ended
        assertTrue(library.progress("mag-1").getInProgress());
        assertFalse(library.downloadedEditionIds().contains("mag-1"));
        // The wait needs both the end and a total above one, so a run that counted only one step
        // does not pass here.
        assertTrue(StartApp.until(() -> !library.progress("mag-1").getInProgress()
                && library.progress("mag-1").getTotalProgress() > 1, 15000));
        EditionLibrary.DownloadProgress done = library.progress("mag-1");
        // A finished run has its current count equal to its total.
        assertEquals(done.getTotalProgress(), done.getCurrentProgress());
        assertEquals(null, done.getError());
        assertTrue(library.downloadedEditionIds().contains("mag-1"));
        assertTrue(cache.isInCache(page));
        assertTrue(cache.isInCache(HttpUrl.get("https://localhost:8443/img/mag-1.png")));

        // the feed answers 304 and every asset is cached: nothing is downloaded again
        library.download("mag-1", DownloadMethod.User);
        // A total of exactly one marks the second run, which had nothing to fetch.
        assertTrue(StartApp.until(() -> !library.progress("mag-1").getInProgress()
                && library.progress("mag-1").getTotalProgress() == 1, 15000));
        assertEquals(1, library.progress("mag-1").getCurrentProgress());

        // a download that fails shows its error and leaves its edition out, after a restart too
        server.stop();
        // The server is stopped, so this download can only fail.
        library.download("mag-2", DownloadMethod.User);
        assertTrue(StartApp.until(() -> !library.progress("mag-2").getInProgress(), 15000));
        assertNotNull(library.progress("mag-2").getError());
        assertFalse(library.downloadedEditionIds().contains("mag-2"));
        // A new library over the same two files reads the saved state, as after an app restart.
        EditionLibrary restarted = new EditionLibrary(App.getInternalFilesDir("library.json"),
                App.getInternalFilesDir("editionUserState.json"), App.getDownloader());
        assertEquals(List.of("mag-1"), restarted.downloadedEditionIds());
        // The failed download's progress is not saved: after the restart its current count is 0.
        assertEquals(0, restarted.progress("mag-2").getCurrentProgress());
        // The server restarts on the same port, so later downloads and the other tests reach it
        // again.
        server = StartApp.startServer();

        library.undownload("mag-1");
        // undownload finishes asynchronously; a current count of 0 marks it done.
        assertTrue(StartApp.until(() -> library.progress("mag-1").getCurrentProgress() == 0, 5000));
        assertFalse(library.downloadedEditionIds().contains("mag-1"));
        // Undownloading also removes the edition's pages from the cache.
        assertFalse(cache.isInCache(page));
    }

    @Test
    public void autoArchiveLeavesAnEditionWhoseFirstDownloadIsUnderWay() throws Exception {
        // as at a start during mag-1's first download, with mag-2 downloaded long ago
        File dir = Files.createTempDirectory("library").toFile();
        File libraryFile = new File(dir, "library.json");
        // mag-1 has an entry with no downloaded field; mag-2 has one set to 1.
        Files.writeString(libraryFile.toPath(), "{\"mag-1\": {}, \"mag-2\": {\"downloaded\": 1}}");
        EditionLibrary library = new EditionLibrary(libraryFile, new File(dir, "editionUserState.json"), App.getDownloader());
        BoltConfig.AutoArchiveConfig autoArchive = App.getConfig().autoArchive;
        // The config is shared by every test, so the original is kept and restored in finally.
        App.getConfig().autoArchive = new BoltConfig.AutoArchiveConfig(Period.ofDays(30), new ArrayList<>(List.of(Period.ofDays(30))));
        try {
            // Collection runs in the background, so the removal is awaited instead of asserted at
            // once.
            library.runGarbageCollection();
            assertTrue(StartApp.until(() -> !library.downloadedEditionIds().contains("mag-2"), 5000));
        } finally {
            App.getConfig().autoArchive = autoArchive;
        }

        // Marks mag-1's download finished: not in progress, 3 of 3, no error.
        library.updateProgress("mag-1", new EditionLibrary.DownloadProgress(false, 3, 3, null));
        // Only mag-1 is left: mag-2 was archived and mag-1 was kept although its download was
        // under way during collection.
        assertEquals(List.of("mag-1"), library.downloadedEditionIds());
    }
}
