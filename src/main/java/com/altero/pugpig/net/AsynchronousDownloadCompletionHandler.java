/*
 * AsynchronousDownloader calls this once, with either a response and its body or only the error.
 */
package com.altero.pugpig.net;

/**
 * Receives the outcome of an AsynchronousDownloader: the response and body, or the error.
 */
public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception error);
}
