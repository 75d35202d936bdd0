/*
 * Escapes text with URLEncoder's form rules: a space becomes "+" and other reserved characters
 * become %XX escapes of their UTF-8 bytes.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeprecatedUtils {

    /**
     * Form-encodes the text as UTF-8, for use as a query parameter value.
     */
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must provide UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
