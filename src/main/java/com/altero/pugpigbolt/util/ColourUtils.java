package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ColourUtils {
    // Return this colour as a default, so we don't have to deal with null. It represents 'no colour' in the same way as 'transparent'.
    public static final int NO_COLOUR = 65793;

    /**
     * NO_COLOUR counts as light, so black text is chosen over it.
     */
    public static boolean isLightColor(int color) {
        if (color == NO_COLOUR)
            return true;

        float[] hsv = new float[3];

        // colorToHSV gives hue in degrees from 0 to 360, so it is scaled to a 0 to 1 fraction
        // before the 0.10 to 0.55 test.
        Color.colorToHSV(color, hsv);

        // If hue is between 0.10 and 0.55, consider saturation more than hue (in case of khaki)
        boolean considerSaturation = hsv[0] / 360f > 0.10f && hsv[0] / 360f < 0.55f;

        // Light means a value of at least 0.5 together with either low saturation or a hue in the
        // band above.
        return hsv[2] >= 0.5f && (hsv[1] < 0.3f || considerSaturation);
    }

    public static int textColorForBackgroundColor(int backgroundColor) {
        return isLightColor(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns NO_COLOUR when source is null, the key is missing or empty, or the string does not
     * parse.
     */
    public static int loadColour(JSONObject source, String key) {
        // Returns NO_COLOUR if colour_t is not valid to act as sentinel value
        if (source != null) {
            String colourString = source.optString(key);

            if (!TextUtils.isEmpty(colourString)) {
                try {
                    return colourFromString(key, colourString);
                } catch (IllegalArgumentException e) {
                    App.getLog().w(e.getLocalizedMessage());
                }
            }
        }

        return NO_COLOUR;
    }

    private static IllegalArgumentException colourException(String key, String colourString) {
        return new IllegalArgumentException("Colour " + colourString + " from key " + key + " is invalid");
    }

    /**
     * Captures three integer channels and an optional alpha, either fractional or integer.
     * Components must be plain digits, so percentages do not match.
     */
    private static final Pattern rgbaPattern = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Android's Color.parseColor() does not support colour formats such as
     * rgb(255, 255, 255) or #FFF. So this method converts
     * those formats to equivalent values if necessary before applying Color.parseColor.
     *
     * @param key
     * @param colourString
     * @return An Android colour equivalent to colourString
     */
    public static int colourFromString(String key, String colourString) throws IllegalArgumentException {
        // Throws IllegalArgumentException if colour_t is not valid
        if (TextUtils.isEmpty(colourString))
            throw colourException(key, colourString);

        // Upper-casing lets the "RGB" and "0X" prefix checks match any case; Color.parseColor
        // accepts upper-case hex.
        String normalisedString = colourString.trim().toUpperCase(Locale.US);

        if (normalisedString.startsWith("RGB")) {
            int r = 0, g = 0, b = 0, a = 255;

            // The matcher is run first so that its groups hold the channels. If the pattern does
            // not match, the groups come back null, so the channels keep their defaults and the
            // result is opaque black.
            Matcher matcher = rgbaPattern.matcher(normalisedString);
            MatcherExtKt.findSafely(matcher);

            String rString = MatcherExtKt.groupSafely(matcher, 1);
            String gString = MatcherExtKt.groupSafely(matcher, 2);
            String bString = MatcherExtKt.groupSafely(matcher, 3);
            String aString = MatcherExtKt.groupSafely(matcher, 4);

            if (rString != null)
                r = Integer.parseInt(rString);

            if (gString != null)
                g = Integer.parseInt(gString);

            if (bString != null)
                b = Integer.parseInt(bString);

            // Alpha is a 0 to 1 fraction, so 0.5 gives round(127.5) = 128. An integer alpha above
            // 1, such as 255, goes out of range and is rejected.
            if (aString != null)
                a = Math.round(Float.parseFloat(aString) * 255);

            if (r < 0 || r > 255)
                throw colourException(key, colourString);

            if (g < 0 || g > 255)
                throw colourException(key, colourString);

            if (b < 0 || b > 255)
                throw colourException(key, colourString);

            if (a < 0 || a > 255)
                throw colourException(key, colourString);

            return Color.argb(a, r, g, b);
        } else {
            String hexString = normalisedString;

            // replace swaps every "0X" in the string, not only the leading one.
            if (normalisedString.startsWith("0X"))
                hexString = normalisedString.replace("0X", "#");

            // Only the #RGB short form is expanded; four-digit #RGBA is passed on to parseColor
            // unchanged.
            if (hexString.startsWith("#") && hexString.length() == 4) {
                // Convert #FFF into #FFFFFF
                hexString = "#" + hexString.charAt(1) + hexString.charAt(1)
                        + hexString.charAt(2) + hexString.charAt(2)
                        + hexString.charAt(3) + hexString.charAt(3);
            }

            try {
                return Color.parseColor(hexString);
            } catch (IllegalArgumentException e) {
                throw colourException(key, colourString);
            }
        }
    }
}
