/*
 * Static helpers that consume an OkHttp Response in one of three ways: decode it into a Bitmap no
 * larger than a requested size and hand that to a callback, read it as a String, or copy it into a
 * temporary file. The helpers close the response after reading it, so callers must not use it
 * afterwards.
 */
package com.altero.pugpigbolt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloaderUtils {

    /**
     * Runs synchronously, and the callback always runs, receiving null for a null, unsuccessful,
     * bodiless or undecodable response. For example, a 2000x1000 bitmap with a 500x500 size is
     * wider than allowed, so it is re-read by BitmapUtils.loadScaledBitmap with 500 and 500 as the
     * limits.
     */
    public static void decodeBitmapFromResponse(Response response, Size size, IRunnableWith<Bitmap> callback) {
        Bitmap bitmap = null;
        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap != null && size != null &&
                        (bitmap.getWidth() > size.getWidth() || bitmap.getHeight() > size.getHeight())) {
                    // Bitmap too big for size request, scale it down.
                    // TODO fix this: decode stream(...) should take into account size and do not load
                    // bitmap too big in memory in first place
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so re-encoding keeps every pixel, and the quality argument
                    // has no effect on this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    bitmap = BitmapUtils.loadScaledBitmap(
                            new ByteArrayInputStream(stream.toByteArray()),
                            null,
                            size.getWidth(),
                            size.getHeight());
                }
            }
            response.close();
        }
        callback.run(bitmap);
    }

    /**
     * Returns null for a null, unsuccessful or bodiless response. A read failure is logged, and
     * the same Throwable is rethrown only after the response has been closed.
     */
    public static String getBodyFromResponse(Response response) throws Throwable {
        String result = null;
        Throwable error = null;

        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                try {
                    result = response.body().string();
                } catch(Throwable e) {
                    App.getLog().w("Downloader: Error extracting body: %s", e.getLocalizedMessage());
                    error = e;
                }
            }
            response.close();

            if (error != null) {
                throw error;
            }
        } else {
            App.getLog().w("Downloader: Failed to extract body form response: response is null");
        }
        return result;
    }

    /**
     * Returns the temporary file, or null when the body is null or an IOException occurs. The
     * response itself must be non-null because its body is read without a check.
     */
    public static File saveRawResponse(Response response, String prefix) {
        final ResponseBody responseBody = response.body();
        if (responseBody != null) {
            File file = null;

            try {
                // A prefix shorter than three characters throws IllegalArgumentException, which
                // the IOException handler below does not catch. A null suffix gives the file a
                // .tmp ending.
                file = File.createTempFile(prefix, null);

                // Output stream
                try (final FileOutputStream output = new FileOutputStream(file, false);
                     final InputStream input = responseBody.byteStream()) {
                    final byte[] buffer = new byte[2048];
                    int read;

                    while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                // Deletes the partly written file, and the finally makes the method return null
                // even if delete throws.
                try {
                    if (file != null) {
                        file.delete();
                    }
                } finally {
                    file = null;
                }
            } finally {
                responseBody.close();
                response.close();
            }
            return file;
        }
        return null;
    }
}
