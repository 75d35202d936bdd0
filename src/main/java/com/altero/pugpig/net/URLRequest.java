/*
 * A mutable holder that AsynchronousDownloader reads once. The method string goes to OkHttp
 * unchanged, so it must be an HTTP verb that fits whether or not a body is set.
 */
package com.altero.pugpig.net;

import java.net.URL;

/**
 * A request for AsynchronousDownloader: a URL, an HTTP method (GET unless set) and an optional body.
 */
public class URLRequest {
    private final URL url;
    private String httpMethod = "GET";
    /**
     * Null means no body is sent.
     */
    private byte[] httpBody;

    public URLRequest(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public String getHTTPMethod() {
        return httpMethod;
    }

    public void setHTTPMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public byte[] getHTTPBody() {
        return httpBody;
    }

    public void setHTTPBody(byte[] httpBody) {
        this.httpBody = httpBody;
    }
}
