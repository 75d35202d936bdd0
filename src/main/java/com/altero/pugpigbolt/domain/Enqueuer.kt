/*
 * Runs one worker thread that passes queued URLs to the downloader, with at most capacity
 * downloads running at once. The worker takes a semaphore permit, waits under the lock for a URL,
 * moves it to the in-flight set and starts the download. The download callback returns the permit
 * and then reports to the delegate.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpig.util.ConditionLock
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.internal.closeQuietly
import java.util.concurrent.Semaphore
import kotlin.concurrent.withLock

/**
 * Offload/resume background downloads with limited concurrency.
 */
class Enqueuer(capacity: Int, private val downloader: NewDownloader, private val delegate: Delegate) : Thread("com.altero.editionlibrary.enqueuer") {

    /**
     * One permit per running download; with capacity 2, a third URL waits until a callback
     * releases a permit.
     */
    private val semaphore = Semaphore(capacity)
    private val conditionVariable = ConditionLock()
    /**
     * The set drops duplicate URLs and keeps insertion order, so first() is the oldest request.
     */
    private val queue = LinkedHashSet<HttpUrl>()
    /**
     * Keeps the first identifier and method given for a URL until it is dequeued or cancelled.
     */
    private val initiators = LinkedHashMap<HttpUrl, Pair<String, DownloadMethod?>>()
    private val inflightTasks = LinkedHashSet<HttpUrl>()

    interface Delegate {
        fun didDownload(url: HttpUrl, error: Throwable?)
    }

    override fun run() {
        while (true) {
            // The permit is taken before waiting for work, so a free slot is held while the queue
            // is empty.
            semaphore.acquire()

            conditionVariable.withLock {
                // The loop checks the queue again after each wake, so an empty queue always blocks
                // again.
                while (queue.size == 0) {
                    conditionVariable.await()
                }

                val url = queue.first()
                queue.remove(url)
                inflightTasks.add(url)

                val headers = Headers.Builder()
                initiators.remove(url)?.let {
                    headers.set("x-pugpig-download-feed-initiator", it.first)
                    it.second?.let { downloadInitiator ->
                        headers.set("x-pugpig-download-initiator", downloadInitiator.name)
                    }
                }

                // This callback is where in-flight tracking and the permit are released.
                downloader.download(url, requestHeaders = headers.build(), callback = IRunnableWith2 { response, error ->
                    response?.let { it.closeQuietly() }

                    conditionVariable.withLock {
                        inflightTasks.remove(url)
                    }

                    // Always release the semaphore when we're complete
                    semaphore.release()

                    delegate.didDownload(url, error)
                })
            }
        }
    }

    fun addToQueue(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?) {
        conditionVariable.withLock {
            for (url in urls) {
                // URLs that are currently downloading are not queued again.
                if (!inflightTasks.contains(url)) {
                    queue.add(url)
                }
                initiators.putIfAbsent(url, Pair(identifier, downloadMethod))
            }

            conditionVariable.signal()
        }
    }

    /**
     * Only queued URLs are removed; a download that has already started keeps running.
     */
    fun cancel(urls: Set<HttpUrl>) {
        conditionVariable.withLock {
            for (url in urls) {
                queue.remove(url)
                initiators.remove(url)
            }
        }
    }

}
