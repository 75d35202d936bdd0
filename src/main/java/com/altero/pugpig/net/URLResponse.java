/*
 * Carries only the HTTP status code; the body reaches the completion handler separately.
 */
package com.altero.pugpig.net;

/**
 * What AsynchronousDownloader reports of a server answer besides its body.
 */
public class URLResponse {
    private final int statusCode;

    public URLResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
