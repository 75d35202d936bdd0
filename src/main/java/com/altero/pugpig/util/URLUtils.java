/*
 * Builds java.net.URL values from text, resolving relative text against an optional base and
 * turning every failure into null.
 */
package com.altero.pugpig.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

    /**
     * Null for null, empty or malformed text.
     */
    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * An absolute URL is returned as is; a relative one ("page.html", "/dir/file.html") is
     * resolved against the base. Null for null, empty or malformed text, or a relative URL with
     * no base.
     */
    public static URL URLWithString(String string, URL baseUrl) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            // The two-argument constructor resolves "page.html" against a base ending in
            // "/dir/index.html" to "/dir/page.html" on the same host.
            return baseUrl != null ? new URL(baseUrl, string) : new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
