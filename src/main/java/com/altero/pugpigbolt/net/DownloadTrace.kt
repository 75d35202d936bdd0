/*
 * Keeps per-download counters in a shared map keyed by identifier. startDownload creates a fresh
 * Trace, didDownload adds each network answer whose request names that identifier, and endDownload
 * removes the Trace and logs its totals. The map is guarded by synchronizing on it.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.App
import okhttp3.Headers
import okhttp3.HttpUrl

/**
 * Counts the network answers of an edition download, attributed through the
 * x-pugpig-download-feed-initiator request header, between startDownload and endDownload.
 */
object DownloadTrace {

    class Trace {
        private var bytes: Long = 0
        private var count200s: Int = 0
        private var count304s: Int = 0

        fun bytes(): Long = bytes
        fun count200s(): Int = count200s
        fun count304s(): Int = count304s

        internal fun add(code: Int, contentLength: Long) {
            if (code == 304) {
                count304s++
            } else if (code in 200..299) {
                // Only 2xx answers add bytes, and an unknown length such as -1 adds 0; all other
                // codes are ignored.
                count200s++
                bytes += maxOf(contentLength, 0)
            }
        }
    }

    private val traces = HashMap<String, Trace>()

    fun startDownload(identifier: String, method: DownloadMethod?) {
        synchronized(traces) {
            // Starting the same identifier again replaces the old counts.
            traces[identifier] = Trace()
        }
    }

    fun didDownload(url: HttpUrl, requestHeaders: Headers, code: Int, contentLength: Long) {
        // Answers without the header, or for a download not started or already ended, are not
        // counted.
        val identifier = requestHeaders["x-pugpig-download-feed-initiator"] ?: return
        synchronized(traces) {
            traces[identifier]?.add(code, contentLength)
        }
    }

    fun endDownload(identifier: String, method: DownloadMethod?, expectedCount: Int): Trace {
        // An unknown identifier yields an empty Trace, so every count reads 0.
        val trace = synchronized(traces) { traces.remove(identifier) } ?: Trace()
        App.getLog().v("DownloadTrace: '%s' from %s: %d of %d assets downloaded, %d not modified, %d bytes",
            identifier, method?.name ?: "unknown method", trace.count200s(), expectedCount, trace.count304s(), trace.bytes())
        return trace
    }
}
