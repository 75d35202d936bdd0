/*
 * Reads one HTTP request head from a socket stream and splits it into method, absolute request
 * URI, version and headers. The constructor first collects bytes until the header block ends, then
 * parses the lines. If parsing fails, the fields parsed so far stay set, the rest stay null, and
 * errorMessage holds the exception message; SocketHandler checks errorMessage before using the
 * other fields.
 */
package com.altero.pugpigbolt.net.noxy;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Headers;

// Minimal parser for an HTTP request read from a local socket.
class HTTPRequest {
    String method;
    String requestURI;
    String httpVersion;
    Headers headers;
    String errorMessage;

    HTTPRequest(@NonNull InputStream inputStream, String baseURL) {
        this.method = null;
        this.requestURI = null;
        this.httpVersion = null;
        this.headers = null;
        this.errorMessage = null;

        String []inputLines = readInputStream(inputStream);
        parseInputStream(inputLines, baseURL);
    }

    private String []readInputStream(@NonNull InputStream inputStream) {
        try {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Blocks until the blank line that ends the headers arrives, or until the client
            // closes the connection.
            int count;
            // Each read appends to the copy and the whole copy is decoded again, so a terminator
            // split across two reads is still found.
            while ((count = inputStream.read(buffer)) != -1) {
                copy.write(buffer, 0, count);
                String received = copy.toString("UTF-8");
                if (received.contains("\r\n\r\n") || received.contains("\n\n")) {
                    break;
                }
            }

            // Lines split on LF with an optional CR; split drops trailing empty strings, so the
            // blank line ending the headers gives no element.
            return copy.toString("UTF-8").split("\\r?\\n");

        }
        catch (Exception ex) {
            App.getLog().w("ERROR: %s [%s]", ex.getLocalizedMessage(), this);
            // An empty array makes the parse below throw at the first index, which sets
            // errorMessage.
            return new String [0];
        }
    }

    private void parseInputStream(String []inputLines, String baseURL) {
        try {
            // The request line needs at least three space-separated parts; fewer throws an index
            // error that the catch records.
            String[] firstLineElements = inputLines[0].split(" ");
            this.method = firstLineElements[0];
            this.requestURI = firstLineElements[1];
            if (requestURI != null) {
                // A path-only URI such as /a/b with base B becomes B/a/b; an absolute URI is kept
                // only when it lies under the base, otherwise the request is rejected.
                if (requestURI.startsWith("/")) {
                    this.requestURI = baseURL + this.requestURI;
                }
                else if (!isWithinBaseURL(this.requestURI, baseURL)) {
                    throw new IllegalArgumentException("Unsupported request URI");
                }
            }
            this.httpVersion = firstLineElements[2];

            Headers.Builder headerBuilder = new Headers.Builder();

            // Each line after the request line must be a name: value header, since
            // Headers.Builder.add throws on anything else.
            for (int iter = 1; iter < inputLines.length; iter++) {
                headerBuilder.add(inputLines[iter]);
            }

            this.headers = headerBuilder.build();
        }
        catch (Exception ex) {
            this.errorMessage = ex.getLocalizedMessage();
            App.getLog().w("Failed to parse: %s", ex.getLocalizedMessage());
        }
    }

    private static boolean isWithinBaseURL(String uri, String baseURL) {
        if (baseURL == null || baseURL.isEmpty()) {
            return false;
        }
        if (uri.equals(baseURL)) {
            return true;
        }
        // Base X gives prefix X/, so X and X/y pass while Xy fails; a null or empty base rejects
        // everything.
        String prefix = baseURL.endsWith("/") ? baseURL : baseURL + "/";
        return uri.startsWith(prefix);
    }
}
