/*
 * Serves one accepted loopback connection: it parses the request, answers favicon requests from
 * bundled bytes, and otherwise hands the absolute URI to the app downloader and relays the fetched
 * response back over the socket. run() replies itself only for bad requests and the favicon;
 * otherwise the downloader callback, handleAsyncResponse(), writes the reply and closes the
 * socket. Failures become plain replies through write(): 500 for bad requests or missing bodies,
 * 404 or an offline page when nothing was fetched. logFinish() logs the time since construction.
 */
package com.altero.pugpigbolt.net.noxy;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.NoxyOfflineErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

// ==========================================
// Socket request handling
// ==========================================

class SocketHandler implements Runnable {
    private final Socket socket;
    private final String baseURL;
    private final String id;
    private final Date started;
    /**
     * Set in run(); stays null if getting the input stream throws, which is why the log calls
     * guard against null.
     */
    private HTTPRequest request;

    SocketHandler(@NonNull Socket socket, String baseURL) {
        this.socket = socket;
        this.baseURL = baseURL;
        // Hex identity hash, used to tie together the log lines of one connection.
        this.id = Integer.toHexString(this.hashCode());
        this.started = new Date();
    }

    @Override
    public void run() {
        try {
            InputStream inputStream = this.socket.getInputStream();

            this.request = new HTTPRequest(inputStream, this.baseURL);


            // A parse failure is answered at once with its message as a 500 body, without any
            // download.
            if (this.request.errorMessage != null) {
                write500(this.request.errorMessage);
                closeSocket();
                logFinish();
                return;
            }

            App.getLog().d("Socket %s: Request %s", this.id, this.request.requestURI);

            // Handle favicon.ico locally
            if (this.request.requestURI.endsWith("/favicon.ico")) {
                // Any path ending in /favicon.ico is answered from the bundled icon and never
                // reaches the remote server; max-age 31536000 seconds lets the client keep it for
                // 365 days.
                byte[] favicon = WebServer.FAVICON_ICO;

                String faviconHeader = "HTTP/1.1 200 OK\n" +
                    "Cache-Control: max-age=31536000\n" + // Force caching
                    String.format(Locale.US, "Content-Length: %s\n", favicon.length) +
                    "\n";

                // Header and icon are gathered into one buffer so they go out in a single write.
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                copy.write(faviconHeader.getBytes(StandardCharsets.UTF_8));
                copy.write(favicon);

                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(copy.toByteArray());
                outputStream.flush();

                closeSocket();

                logFinish();
                return;
            }

            // Handle other requests asynchronously so we don't hold up the server
            // in the meantime
            App.getDownloader().download(this.request.requestURI, Headers.of(), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, new Timeout(2),
                (asyncResponse, error) -> handleAsyncResponse(asyncResponse));
        }
        catch (Exception ex) {
            // Exceptions from reading, parsing or the favicon reply are only logged here.
            App.getLog().w("Socket %s: Failed to handle request: %s %s", this.id, ex.getLocalizedMessage(), (this.request != null ? this.request.requestURI: ""));
        }
    }

    /**
     * Runs on the downloader's callback with the fetched response, or null when nothing was
     * fetched; the callback's error argument is not passed in. It rebuilds the header block,
     * streams the body, and ends with the socket closed.
     */
    private void handleAsyncResponse(Response response) {
        try {
            App.getLog().d("Socket %s: Response %s", this.id, (response == null) ? "( )" : response.code());

            // With no response, a connected device gets 404 Unavailable and an offline one gets
            // the offline error page.
            if (response == null) {
                if (App.getDevice().isConnected()) {
                    write404("Unavailable");
                }
                else {
                    writeFAIL();
                }

                logFinish();
                return;
            }

            StringBuilder responseHeadersBuilder = new StringBuilder();

            // Write status line
            responseHeadersBuilder.append(String.format(Locale.US, "HTTP/1.1 %s %s\n",
                response.code(), response.message()));

            // Set headers, fetching content length if present or indicated.
            int contentLength = -1;

            // names() yields each distinct header name once and header() returns one value for it,
            // so a repeated header is written back with a single value.
            for (String key : response.headers().names()) {
                if (key != null) {
                    // Content-Length is held back and written after the loop, and only once
                    // parsed; -1 means unknown.
                    if (key.equalsIgnoreCase("content-length")) {
                        try {
                            String contentLengthString = response.header(key);
                            if (contentLengthString != null) {
                                contentLength = Integer.parseInt(contentLengthString);
                            }
                        }
                        catch (NumberFormatException ex) {
                            // Unparseable length: send no Content-Length
                        }
                    }
                    else if (key.equalsIgnoreCase("cache-control") ||
                        (key.equalsIgnoreCase("transfer-encoding") && "chunked".equals(response.header(key)))) {
                        // Rewrite as we want to use Content-Length
                    }
                    else {
                        // Other headers pass through unchanged, including a Transfer-Encoding
                        // whose value is not exactly chunked.
                        responseHeadersBuilder.append(String.format(Locale.US, "%s: %s\n", key, response.header(key)));
                    }
                }
            }
            // The upstream Cache-Control is replaced so the client never stores the relayed
            // response.
            responseHeadersBuilder.append("Cache-Control: no-cache, no-store, must-revalidate\n");
            if (contentLength != -1) {
                responseHeadersBuilder.append(String.format(Locale.US, "Content-Length: %s\n", contentLength));
            }

            // The blank line ends the header block; the body follows directly.
            responseHeadersBuilder.append("\n");

            // Headers are only written when there is a body; without one the client gets a 500
            // instead.
            ResponseBody body = response.body();
            if (body != null) {
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = body.byteStream();

                byte[] responseHeaders = responseHeadersBuilder.toString().getBytes(StandardCharsets.UTF_8);

                outputStream.write(responseHeaders);

                // Stream body, checking length matches content length
                try {
                    // The body is copied in 2048-byte chunks while counting bytes; for example,
                    // Content-Length 1200 with a 1000-byte stream throws after those 1000 bytes
                    // were sent, and the outer catch only logs it, since the headers are already
                    // out.
                    byte[] buffer = new byte[2048];
                    int bodyLength = 0;
                    while (true) {
                        int bytesRead = inputStream.read(buffer, 0, buffer.length);
                        if (bytesRead == -1) {
                            if (contentLength != -1) {
                                if (bodyLength != contentLength) {
                                    throw new IOException("Content-Length (" + contentLength + ") and stream length (" + bodyLength + ") disagree");
                                }
                            }
                            break;
                        }
                        bodyLength += bytesRead;
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The body and its stream are closed even when the copy fails, before the
                    // outer finally closes the socket.
                    body.close();
                    inputStream.close();
                }
                outputStream.flush();
            }
            else {
                App.getLog().w("Socket %s: Failed to get response body: %s", this.id, (this.request != null ? this.request.requestURI: ""));
                write500("Failed to get response body");
            }
        }
        catch (Exception ex) {
            App.getLog().w("Socket %s: Failed to handle request: %s %s", this.id, ex.getLocalizedMessage(), (this.request != null ? this.request.requestURI: ""));
        }
        finally {
            try {
                // close() is only called when a body exists, since OkHttp's Response.close()
                // throws when there is none.
                if (response != null && response.body() != null) {
                    response.close();
                }
            } catch (Exception ex) {
                App.getLog().w("Socket %s: Failed to close response: %s %s", this.id, ex.getLocalizedMessage(), (this.request != null ? this.request.requestURI: ""));
            }
            // Every path through this method, including failures while writing, ends with the
            // socket closed.
            closeSocket();
            // A missing response has already logged its finish above
            if (response != null) {
                logFinish();
            }
        }
    }

    private void closeSocket() {
        try {
            // Errors on close are logged, not thrown, so callers in finally blocks carry on.
            this.socket.close();
        }
        catch (Exception ex) {
            App.getLog().w("Socket %s: Failed to close socket: %s %s", this.id, ex.getLocalizedMessage(), (this.request != null ? this.request.requestURI: ""));
        }
    }

    private void logFinish() {
        // Elapsed time is shown in seconds with a fraction, e.g. 1500 ms logs as 1.5.
        App.getLog().d("Socket %s: Duration=%ss %s", this.id,
            ((new Date()).getTime() - this.started.getTime()) / (float) 1000,
            (this.request != null ? this.request.requestURI: ""));
    }

    // ==========================================
    // Error handling
    // ==========================================

    private void write500(String error) {
        write("HTTP/1.1 500 Internal Server Error", error);
    }

    private void write404(String error) {
        write("HTTP/1.1 404 Not Found", error);
    }

    private void writeFAIL() {
        // The offline reply's status line and body both come from NoxyOfflineErrorHelper.
        NoxyOfflineErrorHelper failure = new NoxyOfflineErrorHelper();
        write(failure.getHeader(), failure.getBody());
    }

    /**
     * Writes the given status line (or the helper's header block) and, when present, the message,
     * each followed by a newline, then flushes; it leaves closing the socket to callers, and write
     * failures are only logged.
     */
    private void write(String httpHeader, String errorMessage) {
        App.getLog().d("Socket %s: Write error: %s %s %s", this.id,
            httpHeader.trim(), (errorMessage != null) ? errorMessage.trim() : "",
            (this.request != null ? this.request.requestURI : ""));

        try {
            StringBuilder error = new StringBuilder();

            error.append(httpHeader);
            error.append("\n");

            if (errorMessage != null) {
                error.append(errorMessage);
                error.append("\n");
            }

            OutputStream outputStream = socket.getOutputStream();
            byte[] responseBytes = error.toString().getBytes(StandardCharsets.UTF_8);
            outputStream.write(responseBytes);
            outputStream.flush();
        }
        catch (Exception ex) {
            App.getLog().w("Socket %s: Failed to write error: %s %s", this.id, ex.getLocalizedMessage(), (this.request != null ? this.request.requestURI: ""));
        }
    }

}
