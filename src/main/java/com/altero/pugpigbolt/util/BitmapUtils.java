/*
 * Decodes image streams into bitmaps, optionally downsampled to fit a maximum size, builds
 * solid-colour bitmaps, and picks one URL from a srcset-style string by device density.
 * loadBitmapOptions reads only an image's bounds into an Options object. A caller can pass that
 * object to loadScaledBitmap so the sample size comes from those bounds before the full decode.
 * Without options, loadScaledBitmap tries to read the bounds itself from a marked stream. Decoded
 * bitmaps share the RGB_565 config, and loadScaledBitmap closes its stream whether or not decoding
 * succeeds.
 */
package com.altero.pugpigbolt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * RGB_565 stores two bytes per pixel and has no alpha channel, so decoded images lose any
     * transparency.
     */
    private final static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    public static BitmapFactory.Options loadBitmapOptions(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = preferredConfig;
        // With bounds-only decoding, decodeStream fills outWidth and outHeight and returns no
        // pixels. The stream has already been read from, so the real decode needs a fresh stream
        // for the same image.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(stream, null, options);

        return options;
    }

    /**
     * Returns null if decoding fails or throws. Passing -1 for either limit decodes at full size.
     */
    public static Bitmap loadScaledBitmap(InputStream inputStream, BitmapFactory.Options options, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;

        try {
            boolean gotOptions = options != null;

            if (!gotOptions)
                options = new BitmapFactory.Options();

            options.inPreferredConfig = preferredConfig;

            if (maxWidth != -1 && maxHeight != -1) {
                // When options were passed in, their outWidth and outHeight are used as they are.
                // When no options were passed and mark is unsupported, those fields stay 0, so the
                // sample size comes out as 1.
                if (!gotOptions && inputStream.markSupported()) {
                    // We haven't been passed in any options, but by marking the stream we can use it to reload after decoding just its bounds
                    options.inJustDecodeBounds = true;

                    // reset() can throw if the bounds decode read more than 1024 bytes past the
                    // mark. In that case the catch below logs the error and the method returns
                    // null.
                    inputStream.mark(1024);

                    BitmapFactory.decodeStream(inputStream, null, options);

                    inputStream.reset();
                }

                // Options from loadBitmapOptions still have bounds-only set, and leaving it on
                // would make the next decode return no bitmap.
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception | Error e) {
            // Catching Error as well covers OutOfMemoryError from large decodes, leaving bitmap
            // null.
            App.getLog().w("loadScaledBitmap error: %s", e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }

        return bitmap;
    }

    public static Bitmap createSolidBitmap(int width, int height, int color) {
        // Uses ARGB_8888 rather than the shared config, so the colour's alpha channel is kept.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(color);

        return bitmap;
    }

    /**
     * Example: a 4000x3000 image with 1000x1000 limits gives halves of 2000 and 1500. Size 1
     * passes the loop test and becomes 2. Then 1500/2 = 750 fails the test, so 2 is returned. The
     * decode is about 2000x1500, which can still exceed the limits.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Pairs a chosen URL with the density it was picked at.
     */
    public static class SourceImage {
        public String url;
        public float density;

        public SourceImage(String url, float density) {
            this.url = url;
            this.density = density;
        }
    }

    /**
     * Entries are comma-separated, each a URL with an optional density. The result is the lowest
     * density strictly above the device's, or else the highest density found. Example with device
     * 2.0 and "a 1x, b 3x, c 2.5x": a is skipped; b is chosen since 1 < 998; c then replaces it
     * since 0.5 < 1. The result is c at 2.5.
     */
    public static SourceImage sourceImageFromSourceSet(String sourceSet) {
        final float targetDensity = App.getDevice().density();

        float highestDensity = 0;
        // Set to 1000 so that the first source above the target always wins the delta comparison.
        float chosenDensity = 1000;
        String chosenUrl = null;
        String highestUrl = null;

        String[] sources = sourceSet.split(",");

        for (String source : sources) {
            float density = 1;

            // The split is on single spaces, so an entry with any other number of parts keeps the
            // default density of 1.
            String[] sourceComponents = source.trim().split(" ");

            if (sourceComponents.length == 2) {
                String densityString = sourceComponents[1];

                if (densityString.endsWith("x")) {
                    // Strips the trailing x, so "2x" parses as 2. A value that still fails to
                    // parse keeps density 1.
                    sourceComponents[1] = densityString.substring(0, densityString.length() - 1);
                }

                try {
                    density = Float.parseFloat(sourceComponents[1]);
                } catch (NumberFormatException e) {
                    // Let default stand otherwise
                }
            }

            if (highestDensity < density) {
                highestDensity = density;
                highestUrl = sourceComponents[0];
            }

            float densityDelta = density - targetDensity;

            if (densityDelta > 0 && densityDelta < Math.abs(chosenDensity - targetDensity)) {
                // Density of this source is higher than our target's but less than the current closest match
                chosenDensity = density;
                chosenUrl = sourceComponents[0];
            }
        }

        if (chosenUrl != null)
            return new SourceImage(chosenUrl, chosenDensity);

        // Either we couldn't identify a higher density than the target or no sources higher than target exist
        // Either way, return the highest density version
        return new SourceImage(highestUrl, highestDensity);
    }
}
