package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.util.LruCache
import android.util.Size
import android.widget.ImageView

import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Bitmap loading for audio UI, with an optional in-memory cache keyed by URI.
 */
object AudioBitmapUtils {

    /**
     * Retrieves the bitmap for the given [uri] from [lruCache]; if not found, loads it from the active [BoltBundle]
     * and caches it. After the operation is complete, [onCompletion] will be called with [Bitmap] parameter,
     * containing the [Bitmap] found or null if no bitmap was found.
     * [size] is passed on to the bundle when loading the bitmap.
     */
    fun retrieveBitmap(
        uri: String,
        size: Size? = null,
        lruCache: LruCache<String, Bitmap>?,
        onCompletion: IRunnableWith<Bitmap?>
    ) {
        // A null cache means every call goes to the bundle and nothing is stored.
        val bitmap = lruCache?.get(uri)
        if (bitmap != null) {
            onCompletion.run(bitmap)
            return
        }

        BoltBundle.activeBundle.getBitmapDrawable(uri, size) {
            val result = it?.bitmap
            // Failed loads are not cached, so a later call for the same URI retries.
            if (lruCache != null && result != null) {
                lruCache.put(uri, result)
            }
            onCompletion.run(result)
        }
    }

    /**
     * Fetches the [Bitmap] from given [uri] (if found) and applies it to given [imageView].
     * If [size] is null, [ImageView] width and height will be used instead.
     * If the operation is successful and [Bitmap] is applied to [imageView], [onCompletion]
     * will be called with true, otherwise false
     */
    fun applyBitmapToImageView(
        uri: String,
        imageView: ImageView,
        size: Size? = null,
        lruCache: LruCache<String, Bitmap>?,
        onCompletion: IRunnableWith<Boolean>?
    ) {
        // The tag records the latest requested URI so late callbacks from older requests can be
        // dropped.
        imageView.tag = uri

        val runnable = Runnable {
            // Before layout, width and height are 0, which is why unlaid views are deferred with
            // post below.
            retrieveBitmap(uri, size ?: Size(imageView.width, imageView.height), lruCache) {
                // If another download was triggered after this one, don't apply this [Bitmap]
                if (uri != imageView.tag) return@retrieveBitmap

                if (it != null) {
                    imageView.setImageBitmap(it)
                }

                onCompletion?.run(it != null)
            }
        }

        // Posting runs the load after the pending layout pass, so the view size is known.
        if (!imageView.isLaidOut) {
            imageView.post(runnable)
            return
        }

        runnable.run()
    }
}
