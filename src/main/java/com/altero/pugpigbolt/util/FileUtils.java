/*
 * Small helpers that build local paths and file URLs from strings.
 */
package com.altero.pugpigbolt.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {

    /**
     * Joins a directory path and a relative path with exactly one slash between them; a trailing
     * slash on the relative path is kept.
     */
    public static String appendPath(String path, String component) {
        // Only one slash is trimmed from each side. Example: "a/" and "/b" give "a/b", but "a//"
        // and "b" give "a//b".
        String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String tail = component.startsWith("/") ? component.substring(1) : component;
        return base + "/" + tail;
    }

    public static boolean fileExistsAtPath(String path) {
        // Null counts as missing instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * The file: URL of a local path.
     */
    public static URL fileURLWithPath(String path) {
        try {
            // A relative path is first resolved against the working directory, so the URL is
            // always absolute.
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            // A file URI always makes a valid URL.
            throw new IllegalArgumentException(e);
        }
    }
}
