/*
 * Talks raw HTTP over a socket to the local server App starts, on the port at the end of
 * App.getNoxyBaseUrl(). The first test fetches a live page, then stops the publisher server. It
 * expects the same body back from the cache, a 404 for an uncached page while online, and a 503
 * offline page once the shadow connectivity reports no network. Its finally block restores the
 * network and restarts the server for the tests that follow. The second test sends a request in
 * two pieces to show the server waits for the whole request, and expects a 500 for an absolute URL
 * to another host.
 */
package com.altero.pugpigbolt.net.noxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The local web server App.init starts: pages of the live domain through the app's cache. */
@RunWith(AndroidJUnit4.class)
public class WebServerTest {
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
    public void servesLivePagesFromTheCacheAndTheOfflinePageWhenNoneIsCached() throws Exception {
        String live = get("/stories/daily/d2.html");
        // The reply text is passed as the assertion message, so a failure shows it.
        assertTrue(live, live.startsWith("HTTP/1.1 200 "));
        assertTrue(live, live.contains("Rain expected all week"));

        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        server.stop();
        try {
            // Everything from the first blank line on must match the live reply, so with the
            // publisher stopped the page came from the cache.
            assertTrue(get("/stories/daily/d2.html").endsWith(live.substring(live.indexOf("\n\n"))));

            // online, a page that can't be had is missing; offline, it is the offline page
            assertTrue(get("/stories/world/w2.html").startsWith("HTTP/1.1 404 "));
            // A null active network makes the app treat itself as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            String offline = get("/stories/world/w2.html");
            assertTrue(offline, offline.startsWith("HTTP/1.1 503 "));
            assertTrue(offline, offline.contains(StringUtils.getLocalisableString(R.string.not_online_message)));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Reassigns the shared field, so the class's AfterClass stops the new instance.
            server = StartApp.startServer();
        }
    }

    @Test
    public void aRequestArrivingInPiecesIsServedAndOneOutsideTheServerIsRefusedAndClosed() throws Exception {
        // The request line is split mid-path and the pieces are sent 300 apart, so the server sees
        // two reads and must join them before parsing.
        String live = send("GET /stories/da", "ily/d2.html HTTP/1.1\r\n\r\n");
        assertTrue(live, live.startsWith("HTTP/1.1 200 "));
        assertTrue(live, live.contains("Rain expected all week"));

        String outside = send("GET https://elsewhere.example/ HTTP/1.1\r\n\r\n");
        assertTrue(outside, outside.startsWith("HTTP/1.1 500 "));
    }

    /** A request as a web view sends it to App.getNoxyBaseUrl(); the whole reply as text. */
    private static String get(String path) throws Exception {
        return send("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
    }

    /** Sends the parts of a request a moment apart; the whole reply as text. */
    private static String send(String... parts) throws Exception {
        // The port is everything after the last colon, which holds only while the base URL ends in
        // the port with no path.
        int port = Integer.parseInt(App.getNoxyBaseUrl().substring(App.getNoxyBaseUrl().lastIndexOf(':') + 1));
        try (Socket socket = new Socket("localhost", port)) {
            // A 15000 ms read timeout caps how long readAllBytes waits for the server to close.
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            for (String part : parts) {
                Thread.sleep(300);
                out.write(part.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // readAllBytes returns only once the server closes the connection, so each reply here
            // also ends with a close.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
