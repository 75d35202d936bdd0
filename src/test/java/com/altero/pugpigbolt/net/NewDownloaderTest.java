/*
 * Checks NewDownloader's callback API and its disk Cache against a MockWebServer, with a fresh
 * server and temporary folder for each test. The first test traces conditional requests: a stored
 * ETag goes back as If-None-Match, and a 304 is answered from the cache as a 200 that
 * ResponseKt.is304 flags. The second shows that after a network failure the cached copy is
 * returned only under HTTP_STANDARD_STALE_FALLBACK. The download helper turns the callback into a
 * blocking call with a ten-second limit.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The downloader and its disk cache against a local server. */
@RunWith(AndroidJUnit4.class)
public class NewDownloaderTest {
    /**
     * A fresh folder for each test, so every cache starts empty.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void aResponseIsCachedAndA304ServesTheCachedBody() throws Exception {
        // The header passed at construction shows up on the first recorded request, although
        // download is given no headers.
        NewDownloader downloader = new NewDownloader(new Cache(folder.getRoot()), Headers.of("X-Pugpig-Bolt-Reader", "true"));
        String url = server.url("/timelines.json").toString();
        // The three queued responses are served in order; no-cache sends the second request back
        // to the server with the cached validator instead of answering from the cache without
        // asking.
        server.enqueue(new MockResponse().setBody("first").setHeader("ETag", "\"1\"").setHeader("Cache-Control", "no-cache"));
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "\"1\""));
        server.enqueue(new MockResponse().setBody("second").setHeader("ETag", "\"2\""));

        try (Response response = download(downloader, url, CachePolicy.HTTP_STANDARD)) {
            assertEquals("first", response.body().string());
            assertFalse(ResponseKt.is304(response));
        }
        RecordedRequest request = server.takeRequest();
        // The first request carries no validator, since nothing is cached yet.
        assertNull(request.getHeader("If-None-Match"));
        assertEquals("true", request.getHeader("X-Pugpig-Bolt-Reader"));

        try (Response response = download(downloader, url, CachePolicy.HTTP_STANDARD)) {
            assertEquals(200, response.code());
            assertEquals("first", response.body().string());
            assertTrue(ResponseKt.is304(response));
        }
        assertEquals("\"1\"", server.takeRequest().getHeader("If-None-Match"));

        try (Response response = download(downloader, url, CachePolicy.HTTP_STANDARD)) {
            assertEquals("second", response.body().string());
        }
        // The third request still carries ETag "1" because the 304 left the cached entry in place;
        // its 200 with "second" then replaces that entry, and the URL stays in the cache.
        assertEquals("\"1\"", server.takeRequest().getHeader("If-None-Match"));
        assertTrue(downloader.getCache().isInCache(server.url("/timelines.json")));
    }

    @Test
    public void aFailedRequestServesTheStaleCopyOnlyWhenThePolicyAllows() throws Exception {
        NewDownloader downloader = new NewDownloader(new Cache(folder.getRoot()), Headers.of());
        String url = server.url("/feeds/daily.json").toString();
        server.enqueue(new MockResponse().setBody("cached").setHeader("ETag", "\"1\"").setHeader("Cache-Control", "no-cache"));
        download(downloader, url, CachePolicy.HTTP_STANDARD).close();
        // With the server shut down, the requests that follow fail to connect.
        server.shutdown();

        CompletableFuture<Exception> error = new CompletableFuture<>();
        // Under HTTP_STANDARD the callback gets a non-null error, so no stale copy is offered.
        downloader.download(url, Headers.of(), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, (response, e) -> error.complete(e));
        assertNotNull(error.get(10, TimeUnit.SECONDS));

        try (Response response = download(downloader, url, CachePolicy.HTTP_STANDARD_STALE_FALLBACK)) {
            assertEquals("cached", response.body().string());
        }
    }

    /**
     * Completes the future with the response, or with the error when the response is null; get
     * then rethrows that error wrapped in an ExecutionException, or times out after ten seconds.
     * Callers must close the response.
     */
    private static Response download(NewDownloader downloader, String url, CachePolicy policy) throws Exception {
        CompletableFuture<Response> result = new CompletableFuture<>();
        downloader.download(url, Headers.of(), policy, Timeout.distantFuture, (response, error) -> {
            if (response != null) {
                result.complete(response);
            } else {
                result.completeExceptionally(error);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
