/*
 * Serves HTTP resources cache-first. A cache lookup runs on a background executor, and its result
 * plus the CachePolicy decide what the caller gets: the cached response, a network response, or
 * the cached one after a failed or timed-out fetch. Network fetches use one OkHttp client with its
 * own cache off, send conditional headers taken from the cached entry, and write each answer back
 * into cache; a 304 becomes an update that reuses the cached body. A per-fetch Handler on a shared
 * thread may send a timeout error first, and a synchronized flag lets the caller's callback
 * receive only one result.
 */
package com.altero.pugpigbolt.net

import android.os.Handler
import android.os.HandlerThread
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import okhttp3.internal.headersContentLength
import okhttp3.internal.http.StatusLine

/**
 * cache is read and written by every download; additionalHeaders are added to every outgoing
 * request, ahead of the per-call headers.
 */
class NewDownloader (
    val cache: Cache,
    val additionalHeaders: Headers
    ) {

    companion object {
        /**
         * One thread is shared by all instances and started when the companion is initialised;
         * every timeout Handler posts to its looper, so timeout callbacks run on it.
         */
        private val handlerThread = HandlerThread("DownloaderTimeoutsHandlerThread").apply { start() }
        private val emptyHeaders = headersOf()
    }

    private val LOG_TAG = "NewDownloader"
    /**
     * The caller's callback can therefore arrive on this executor, on an OkHttp dispatcher thread
     * or on the timeout thread.
     */
    private val fetchCacheExecutor = App.INSTANCE.backgroundExecutor

    /**
     * OkHttp's own cache is off because responses are stored through cache; reads may take up to
     * 30 seconds, connects and writes 10.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
            .cache(null)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    init {
        // Raise the dispatcher's concurrency limits
        client.dispatcher.maxRequestsPerHost = 100
        // Lets up to 100 calls run at once, even against a single host, so bulk downloads are not
        // held back in the dispatcher's queue.
        client.dispatcher.maxRequests = 100
    }

    /**
     * @param timeout Timeout - Timeout object.
     * @param asyncRevalidationCallback Set to control what happens to a fresh result when we have already
     *  sent a timeout error.
     */
    @JvmOverloads
    fun download(urlString: String,
                 requestHeaders: Headers = emptyHeaders,
                 cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
                 timeout: Timeout = Timeout.distantFuture,
                 callback: IRunnableWith2<Response, Exception>,
                 asyncRevalidationCallback: IRunnableWith2<Response, Exception>? = null) {
        // An unparsable string is reported through callback with a null response, and no request
        // is made.
        val url = urlString.toHttpUrlOrNull()
        if (url == null) {
            callback.run(null, IllegalArgumentException("String failed to convert to HTTP URL"))
        } else {
            download(url, requestHeaders, cachePolicy, timeout, callback, asyncRevalidationCallback)
        }
    }

    /**
     * @param timeout Timeout - Timeout object.
     * @param asyncRevalidationCallback Set to control what happens to a fresh result when we have already
     *  sent a timeout error.
     */
    fun download(url: HttpUrl,
                 requestHeaders: Headers = emptyHeaders,
                 cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
                 timeout: Timeout = Timeout.distantFuture,
                 callback: IRunnableWith2<Response, Exception>,
                 asyncRevalidationCallback: IRunnableWith2<Response, Exception>? = null) {

        // Every download starts with a cache lookup; the branches below run on the cache executor
        // thread.
        fetchFromCache(url) { pair, error ->
            if (pair != null) {
                val aDate = Date()
                // Staleness is judged against the current time from the cached entry's headers;
                // see wasStaleAt.
                val isStale = pair.first.wasStaleAt(aDate)

                if (cachePolicy.canServe(isStale)) {
                    if (cachePolicy.shouldRevalidate(isStale)) {
                        // Without a caller-supplied handler, the background revalidation result is
                        // just closed: the cache is still refreshed, but nobody reads the body.
                        val asyncCallback = asyncRevalidationCallback ?: IRunnableWith2 {
                            aResponse, anError -> aResponse?.closeQuietly()
                        }
                        // Revalidation starts before the cached response is handed out and has no
                        // timeout, so it can outlast the caller.
                        fetchFromNetwork(url, requestHeaders, Timeout.distantFuture, asyncCallback,  pair)
                    }
                    App.getLog().v("%s - Serving cached response for %s",
                            LOG_TAG, url)

                    callback.run(pair.first, null)
                } else {
                    // A stale entry that may not be served waits for the network, bounded by
                    // timeout; the timeout error also arrives here as an error.
                    fetchFromNetwork(url, requestHeaders, timeout, { response, error ->
                        if (response != null) {
                            // The network answer replaces the cached one, so the cached response
                            // is closed before the new one is handed over.
                            pair.first.closeQuietly()
                            callback.run(response, null)
                        } else {
                            // Covers both network failures and the timeout error: with
                            // canServeIfError, the stale cached response is returned with no
                            // error.
                            if (cachePolicy.canServeIfError) {
                                callback.run(pair.first, null)
                            } else {
                                pair.first.closeQuietly()
                                callback.run(null, error)
                            }
                        }
                    }, pair, asyncRevalidationCallback)
                }
            } else {
                // With nothing cached, no timer is armed in any case, since fetchFromNetwork only
                // arms one when a cached response exists.
                fetchFromNetwork(url, requestHeaders, Timeout.distantFuture, callback)
            }
        }
    }

    /**
     * Forces a cache-only request; a miss is reported as an IOException with a null pair.
     */
    private fun fetchFromCache(url: HttpUrl,
                               callback: IRunnableWith2<Pair<Response, FileChannel>, Exception>) {
        val request = Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_CACHE)
                .build()

        fetchCacheExecutor.execute {
            val pair = cache.fetch(request)
            if (pair != null) {
                callback.run(pair, null)
            } else {
                callback.run(null, IOException("not in cache"))
            }
        }
    }

    private fun fetchFromNetwork(url: HttpUrl,
                                 requestHeaders: Headers,
                                 timeout: Timeout,
                                 callback: IRunnableWith2<Response, Exception>,
                                 cacheResponse: Pair<Response, FileChannel>? = null,
                                 asyncRevalidationCallback: IRunnableWith2<Response, Exception>? = null) {

        val cachedResponse = cacheResponse?.first
        val cachedFileChannel = cacheResponse?.second

        // Copy the cached body to a temp file so it can be reused when the server answers 304
        val tempFile = File.createTempFile("stale_body", null)

        cachedFileChannel?.let { fileChannel ->
            FileOutputStream(tempFile).use {
                // Copies from offset 0 with Long.MAX_VALUE as the count, so the whole body is
                // requested whatever its size.
                fileChannel.transferTo(0, Long.MAX_VALUE, it.channel)
            }
        }

        // Claimed by whichever of the timeout task or the network callback takes the lock first;
        // the other then knows the caller was already answered.
        var didHaveTimeout = false

        // A timer is armed only when a finite timeout is given and there is a cached entry to fall
        // back on.
        val handler = if (timeout == Timeout.distantFuture || cachedResponse == null) null else {
            // Timeouts are posted on the shared timeout handler thread
            Handler(handlerThread.looper)
        }
        handler?.postDelayed({
            // Locking on the handler pairs with the check in the network callback, so only one of
            // the two claims the flag.
            synchronized(handler) {
                if (didHaveTimeout)
                    return@postDelayed
                didHaveTimeout = true
            }

            // The caller gets a null response with this error, while the fetch keeps running; its
            // later result is routed further below.
            callback.run(null, IOException("timed-out"))
        }, timeout.millis)

        val requestBuilder = Request.Builder()
                .url(url)

        val eTag = cachedResponse?.header("Etag")
        val lastModified = cachedResponse?.header("Last-Modified")

        // An ETag takes precedence over Last-Modified, and only one validator is sent; with
        // neither, the request is unconditional.
        if (!eTag.isNullOrEmpty()) {
            requestBuilder.header("If-None-Match", eTag)
        } else if (!lastModified.isNullOrEmpty()) {
            requestBuilder.header("If-Modified-Since", lastModified)
        }

        val request = requestBuilder.build()
        enqueueCall(request,
                    requestHeaders
        ) { response, error ->
            val storedResponse = response?.let {

                // Every received response is traced, whatever its status code.
                DownloadTrace.didDownload(url, requestHeaders, response.code, response.headersContentLength())

                when {
                    // The stored status line and headers, plus the body copied to tempFile, are
                    // combined with the 304 by cache.update; a 304 with no cached entry falls
                    // through and is stored as it is.
                    response.code == 304 && cachedResponse != null -> {
                        tempFile.inputStream().use {
                            App.getLog().v("%s - Response not modified for %s. Updating cache with stale response.",
                                    LOG_TAG, url)
                            cache.update(
                                    StatusLine.get(cachedResponse),
                                    cachedResponse.headers,
                                    it,
                                    response,
                                    response.request
                            )
                        }
                    }
                    else -> {
                        App.getLog().v("%s - Fresh response for %s - storing response in cache.",
                                LOG_TAG, url)
                        cache.store(response, response.request)
                    }
                }

            }

            // The cache call's result is unwrapped: its response goes onward, and its failure is
            // dispatched only when the network call itself reported no error.
            val storedResponseOrNull = storedResponse?.getOrNull()
            val errorOrNull = storedResponse?.exceptionOrNull()
            val dispatchError = error ?: (errorOrNull as? Exception)

            if (handler != null) {
                // Drops the pending timeout, which may already be running; hence the flag check
                // under the lock.
                handler.removeCallbacksAndMessages(null)
                // True when the timeout already answered the caller; setting the flag here also
                // stops a timeout task that is running now from dispatching.
                val shouldCallHandler = synchronized(handler) {
                    val didDispatchError = didHaveTimeout
                    didHaveTimeout = true
                    return@synchronized didDispatchError
                }

                if (!shouldCallHandler) {
                    // no timeout was dispatched yet
                    callback.run(storedResponseOrNull, dispatchError)
                } else if (asyncRevalidationCallback != null) {
                    asyncRevalidationCallback.run(storedResponseOrNull, dispatchError)
                } else {
                    // A late result with no receiver is closed, so its body is released.
                    storedResponseOrNull?.closeQuietly()
                }
            } else {
                callback.run(storedResponseOrNull, dispatchError)
            }

            // Runs after every dispatch path, so the copied body stays on disk until cache.update
            // has read it.
            tempFile.delete()
        }
    }

    private fun enqueueCall(request: Request, requestHeaders: Headers, callback: IRunnableWith2<Response, Exception>?) {
        App.getLog().v("%s - Enqueuing request %s", LOG_TAG, request.url)

        // Header order is the request's own conditional headers, then additionalHeaders, then
        // requestHeaders; addAll appends, so a name present in several sets is sent more than
        // once.
        val finalRequest = request.newBuilder()
            .headers(request.headers.newBuilder()
                .addAll(additionalHeaders)
                .addAll(requestHeaders)
                .build())
            .build()

        client.newCall(finalRequest).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                App.getLog().v("%s - Response successful for %s", LOG_TAG, request.url)
                callback?.run(response, null)
            }

            override fun onFailure(call: Call, e: IOException) {
                App.getLog().v("%s - Response failed for %s %s", LOG_TAG, request.url, e.localizedMessage)
                // An IOException whose message is exactly "timeout" becomes an
                // InterruptedIOException with a readable message; every other failure is passed on
                // unchanged.
                val error = when {
                    (e.localizedMessage != "timeout") -> e
                    else -> InterruptedIOException("The request timed out.")
                }
                callback?.run(null, error)
            }
        })
    }

}
