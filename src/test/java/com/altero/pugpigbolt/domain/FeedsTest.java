/*
 * Checks the feeds App.init sets up against a PublisherServer. The catalogue reaches FeedSuccess
 * with the server's timelines in order, and FeedReference parsing skips entries that are not
 * objects. A forced background update leaves a 304 response in the cache while the parsed state
 * stays equal. The file also fetches a stories feed and an unknown feed through callbacks, and
 * checks that URLRewriter maps live URLs to the app's local base URL and back.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.net.ResponseKt;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The catalogue and stories feeds, as App.init starts them against the stand-in publisher server. */
@RunWith(AndroidJUnit4.class)
public class FeedsTest {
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
    public void catalogueIsDownloadedParsedAndRefreshedByTheBackgroundUpdateThrough304() throws Exception {
        CatalogFeed catalogue = App.getCatalogFeed();
        // The catalogue loads asynchronously, so its state is polled while the looper runs.
        assertTrue(StartApp.until(() -> catalogue.getSynchronousState() instanceof FeedSuccess, 10000));
        List<String> ids = ((FeedSuccess) catalogue.getSynchronousState()).getFeeds().stream()
                .map(feed -> feed.identifier).collect(Collectors.toList());
        // The expected order is the order of the timelines the server serves.
        assertEquals(List.of("daily", "world", "mag-1", "mag-2"), ids);
        assertEquals("World", catalogue.getFeedByFeedIdSynchronously("world").title);

        // an entry that is no timeline object is skipped, and the others still count
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/content/timelines.json")), StandardCharsets.UTF_8));
        // A bare string is appended, which is not a timeline object.
        json.getJSONArray("timelines").put("mag-3");
        // Parsing the changed JSON gives the same four ids; the string entry is dropped without
        // failing the rest.
        assertEquals(ids, FeedReference.feedsFromJSON(catalogue.getFeedUrl().url(), json).stream()
                .map(feed -> feed.identifier).collect(Collectors.toList()));

        // the background update asks again; the server's 304 keeps the cached catalogue
        FeedResult before = catalogue.getSynchronousState();
        StartApp.run(1000); // the cache dates its entries to the second
        // The time is rounded down to the whole second: 12345678 ms becomes 12345000, so a
        // Last-Modified stamped within the same second still counts.
        long asked = System.currentTimeMillis() / 1000 * 1000;
        BoltWorker.forceBackgroundUpdate();
        Request request = new Request.Builder().url(catalogue.getFeedUrl()).build();
        assertTrue(StartApp.until(() -> {
            // fetch gives null when the request is not cached.
            kotlin.Pair<Response, ?> cached = App.getDownloader().getCache().fetch(request);
            if (cached == null) {
                return false;
            }
            // try-with-resources closes the response and its body.
            try (Response response = cached.getFirst()) {
                // A 304 alone is not enough: a cache date before this run's request means it is an
                // older entry.
                return ResponseKt.is304(response) && ResponseKt.getLastModified(response).getTime() >= asked;
            }
        }, 10000));
        // Gives the update time to finish handling the 304 before the state is compared.
        StartApp.run(500);
        assertEquals(before, catalogue.getSynchronousState());
    }

    @Test
    public void storiesFeedIsParsedIntoStoriesAndAnUnknownFeedGivesNone() throws Exception {
        // The callback may run on another thread, and the AtomicReference makes its result visible
        // to the polling lambda.
        AtomicReference<StoriesFeed.Response> daily = new AtomicReference<>();
        StoriesFeed.fetch("daily", daily::set);
        assertTrue(StartApp.until(() -> daily.get() != null, 10000));
        assertTrue(daily.get().isSuccessful());
        List<Story> stories = daily.get().getArticles();
        assertEquals(3, stories.size());
        Story first = stories.get(0);
        assertEquals("daily", first.getFeedId());
        assertEquals("https://localhost:8443/stories/daily/d1.html", first.getAbsoluteUrl());
        // The story is looked up by the id of the third parsed story.
        assertNotNull(daily.get().findStory(stories.get(2).getId()));

        AtomicReference<StoriesFeed.Response> unknown = new AtomicReference<>();
        StoriesFeed.fetch("no-such-feed", unknown::set);
        assertTrue(StartApp.until(() -> unknown.get() != null, 10000));
        // An unknown feed still calls back, with an unsuccessful response and an empty list rather
        // than null.
        assertFalse(unknown.get().isSuccessful());
        assertTrue(unknown.get().getArticles().isEmpty());
    }

    @Test
    public void urlRewriterMapsLiveUrlsToTheLocalServerAndBack() {
        URLRewriter rewriter = App.getURLWriter();
        // The query string is kept through the rewrite.
        String local = App.getNoxyBaseUrl() + "/stories/daily/d1.html?a=1";
        assertEquals(local, rewriter.noxyURL("https://localhost:8443/stories/daily/d1.html?a=1"));
        assertEquals("https://localhost:8443/stories/daily/d1.html?a=1", rewriter.sourceURL(local));
        assertEquals("https://localhost:8443/img/daily.png", rewriter.sourceURL("img/daily.png"));
        // URLs on other hosts pass through unchanged.
        assertEquals("https://elsewhere.example/a", rewriter.noxyURL("https://elsewhere.example/a"));
    }
}
