/*
 * Runs the local proxy listener. startServer() sets the running flag, starts run() on its own
 * thread and blocks until run() has bound a loopback socket and set localBaseURL. run() tries the
 * requested port, falls back to any free port, then accepts connections in a loop and gives each
 * one to a SocketHandler on a thread pool, passing the remote base URL that completes relative
 * request paths. The static instance and its port let isProxyUrl() recognise URLs that point at
 * this server.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;
import android.util.Base64;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple multi-threaded HTTP listener on the loopback interface that passes
 * requests on to the remote base URL.
 */
public class WebServer implements Runnable {

    /**
     * Icon bytes served by SocketHandler for any path ending in /favicon.ico, decoded once when
     * the class loads.
     */
    final static byte[] FAVICON_ICO = Base64.decode("AAABAAEAEBACAAEAAQCwAAAAFgAAACgAAAAQAAAAIAAAAAEAAQAAAAAAgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA////AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA",
    Base64.NO_WRAP);
    
    /**
     * Can change in run() when the requested port is taken, so read it only after startServer()
     * returns.
     */
    public int port;
    private final String remoteBaseURL;
    private String localBaseURL;

    /**
     * Holds the most recently constructed server; the static isProxyUrl() checks read its port.
     */
    private static WebServer instance;

    /**
     * Checked before each accept, so after stopServer() clears it the loop ends once the next
     * accept returns.
     */
    private final AtomicBoolean serverRunning = new AtomicBoolean();

    /**
     * Released once run() has set localBaseURL; startServer() waits on it.
     */
    private final CountDownLatch serverStarted = new CountDownLatch(1);

    public WebServer(int port, String remoteBaseURL) {
        this.port = port;
        this.remoteBaseURL = remoteBaseURL;

        WebServer.instance = this;
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;

        // Bind to indicated port, if available
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            // Binding to the loopback address, with a backlog of 50, keeps the listener reachable
            // only from this device.
            serverSocket = new ServerSocket(this.port, 50, loopback);
        } catch (IOException ex) {
            App.getLog().w("Web Server couldn't bind port %d: %s", port, ex);
        }

        // Fallback to any available port
        if (serverSocket == null) {
            try {
                // Port 0 lets the system choose a free port; port is updated so URLs and
                // isProxyUrl() use the real one.
                serverSocket = new ServerSocket(0, 50, loopback);
                this.port = serverSocket.getLocalPort();
            } catch (IOException ex) {
                App.getLog().w("Web Server couldn't bind any free port: %s", ex);
            }
        }

        if (serverSocket != null) {
            synchronized (this) {
                // Written under the lock that startServer() also holds when it reads the URL.
                this.localBaseURL = String.format(Locale.US, "http://%s:%s", "localhost", this.port);
            }

            try {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                // Core pool size equals the processor count; for example, 4 cores give 4 core
                // threads and a configured maximum of 64, and extra idle threads end after one
                // second.
                int coreThreads = Runtime.getRuntime().availableProcessors();
                int maxThreads = 16 * coreThreads;
                ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThreads, maxThreads, 1, TimeUnit.SECONDS, queue);
                App.getLog().v("Listening for %s/* (pool %s)", this.getLocalBaseURL(), coreThreads);

                this.serverStarted.countDown();

                while (serverRunning.get()) {
                    try {
                        // accept() blocks until a client connects; handling moves to the pool so
                        // the next accept is not delayed.
                        executor.execute(new SocketHandler(serverSocket.accept(), this.remoteBaseURL));
                    } catch (Exception ex) {
                        App.getLog().w("Failed to handle socket: %s", ex.getLocalizedMessage());
                    }
                }

            } catch (Exception ex) {
                App.getLog().w("Failed to bind to socket: %s", ex.getLocalizedMessage());
            }
        }
    }

    public String getLocalBaseURL() {
        return this.localBaseURL;
    }

    public WebServer startServer() {
        serverRunning.set(true);

        new Thread(this, "Web Server").start();

        // If the wait is interrupted, the loop checks the URL and waits again rather than
        // returning without one.
        while (true) {
            App.getLog().v("Waiting for web server startup");

            try {
                this.serverStarted.await();
            }
            catch (InterruptedException ex) {
                App.getLog().w("Web server startup interrupted: %s", ex.getLocalizedMessage());
            }

            synchronized (this) {
                if (this.getLocalBaseURL() != null) {
                    App.getLog().v("Web server started");
                    return this;
                }
            }
        }

    }

    public void stopServer() {
        serverRunning.set(false);
    }

    public static boolean isProxyUrl(String url) {
        return url != null && url.startsWith("http://localhost:" + instance.port);
    }
    public static boolean isProxyUrl(Uri url) {
        // The Uri form compares scheme, host and port exactly instead of a string prefix.
        return url != null && "http".equals(url.getScheme()) && "localhost".equals(url.getHost()) && url.getPort()== instance.port;
    }
}
