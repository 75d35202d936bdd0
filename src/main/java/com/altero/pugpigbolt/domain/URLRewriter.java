/*
 * Rewrites URL strings between two bases by prefix replacement. noxyURL maps the source base to
 * the local one. sourceURL maps the local base back and then resolves the result against the
 * source base plus rootPath.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import java.net.URL;

/**
 * Maps URLs on the live domain to the local web server's, and back. Relative URLs are taken
 * against the root path on the live domain.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localBaseUrl;
    private final String rootPath;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String rootPath) {
        this.sourceBaseUrl = sourceBaseUrl;
        this.localBaseUrl = localBaseUrl;
        this.rootPath = rootPath;
    }

    /**
     * A live-domain URL as served by the local web server; any other URL, or null, is returned
     * unchanged.
     */
    public String noxyURL(String url) {
        // A URL made of the source base followed by /x?y comes back as the local base followed by
        // /x?y.
        return replaceBase(url, sourceBaseUrl, localBaseUrl);
    }

    /**
     * A local web server URL, or a path, as an absolute live-domain URL; null when it cannot be
     * resolved.
     */
    public String sourceURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // A result that is already absolute keeps its own host. A relative path is taken
            // against rootPath. Malformed input yields null.
            return new URL(new URL(sourceBaseUrl + rootPath), replaceBase(url, localBaseUrl, sourceBaseUrl)).toExternalForm();
        } catch (Exception e) {
            return null;
        }
    }

    private static String replaceBase(String url, String from, String to) {
        // The base only matches as a whole host and port, so "https://a.com" leaves "https://a.com.b" alone.
        if (url != null && from != null && url.startsWith(from)
                && (url.length() == from.length() || "/?#".indexOf(url.charAt(from.length())) >= 0)) {
            // Only the base is swapped; the path, query and fragment are kept as they are.
            return to + url.substring(from.length());
        }
        return url;
    }
}
