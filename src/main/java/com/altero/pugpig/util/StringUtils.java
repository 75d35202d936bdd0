/*
 * Stateless text helpers: bytes in a named charset, literal splitting, forgiving number parsing
 * and clamped prefix and suffix cuts.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StringUtils {

    /**
     * The string's bytes in the named charset, or null when the charset is not supported.
     */
    public static byte[] stringDataUsingEncoding(String string, String charsetName) {
        try {
            return string.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Splits at every literal occurrence of the separator (not a regular expression) and keeps
     * empty components, so "a,,b" gives "a", "", "b" and a string without the separator gives
     * itself.
     */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        ArrayList<String> components = new ArrayList<>();
        int start = 0;
        int index;
        // Tracing "a,,b" with ",": a match at 1 adds "a" and moves start to 2, a match at 2 adds
        // "" and moves start to 3, then no further match ends the loop.
        while ((index = string.indexOf(separator, start)) != -1) {
            components.add(string.substring(start, index));
            // Skipping the whole separator means "::" in "a:::b" is matched once from the left,
            // giving "a" and ":b".
            start = index + separator.length();
        }
        // The text after the last separator is always added, so an empty input gives one empty
        // component.
        components.add(string.substring(start));
        return components;
    }

    /**
     * The parsed number, or the default for null or text that is not a number.
     */
    public static double doubleFromString(String string, double defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 3.5 " parse as 3.5; parseDouble also accepts forms such as "NaN" and
            // "1e3".
            return Double.parseDouble(string.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * At most the first length characters.
     */
    public static String prefix(String string, int length) {
        return string.length() <= length ? string : string.substring(0, length);
    }

    /**
     * At most the last length characters.
     */
    public static String suffix(String string, int length) {
        // For "abcdef" and 2, the cut starts at 6 - 2 = 4, giving "ef".
        return string.length() <= length ? string : string.substring(string.length() - length);
    }
}
