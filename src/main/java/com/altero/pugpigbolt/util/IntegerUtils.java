/*
 * Integer parsing that returns a default instead of throwing.
 */
package com.altero.pugpigbolt.util;

public class IntegerUtils {

    /**
     * The parsed integer, or the default for null or text that is not an integer.
     */
    public static int parse(String string, int defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed, and values outside the int range also give the
            // default.
            return Integer.parseInt(string.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
