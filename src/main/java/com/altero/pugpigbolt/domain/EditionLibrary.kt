/*
 * Keeps the editions the user chose to download in a JSON file, tracks each edition's download
 * progress and serves as the download back end for the FeedAssetsDownload work. download adds an
 * entry and queues unique WorkManager work for it. assetsAnd304For lists an edition's asset URLs
 * and stores them in its entry, and the download and cancel overrides queue those URLs on the
 * Enqueuer or withdraw them. As each URL finishes, didDownload hands the result to every edition
 * waiting for it, and updateProgress stamps the edition downloaded or drops it, then broadcasts.
 * The library, userStates, progresses and waiting each have their own lock.
 */
package com.altero.pugpigbolt.domain

import android.os.Bundle
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload
import com.google.common.util.concurrent.ListenableFuture
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.time.ZonedDateTime
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The editions the user asked for (library.json: id -> download and last-read dates and asset
 * URLs; one with no download date has no completed download yet) and where the user was in each
 * (editionUserState.json: id -> story URL and partition).
 * Edition assets are fetched by the FeedAssetsDownload worker through an Enqueuer into the
 * downloader's cache; progress goes out as EditionUpdate broadcasts.
 */
class EditionLibrary(
    private val libraryFile: File,
    private val editionUserStateFile: File,
    val downloader: NewDownloader
) : FeedAssetsDownload.Delegate, Enqueuer.Delegate {

    data class EditionUserState(val storyURL: String?, val partition: String?)

    /**
     * The defaults describe an idle edition: 0 of 1, not in progress, no error.
     */
    data class DownloadProgress(
        val inProgress: Boolean = false,
        val currentProgress: Int = 0,
        val totalProgress: Int = 1,
        val error: String? = null
    ) {
        /** Share of the assets downloaded, from 0 to 1. */
        val progress: Double
            get() = if (totalProgress > 0) currentProgress.toDouble() / totalProgress else 0.0
        val isDownloading: Boolean
            get() = inProgress
        val downloadError: String?
            get() = error
    }

    /**
     * A missing or unparsable file starts an empty object, and the first save then replaces the
     * file with it.
     */
    private val library = read(libraryFile)
    private val userStates = read(editionUserStateFile)
    /**
     * Kept only in memory, so after a restart progress() falls back to the downloaded date in the
     * library.
     */
    private val progresses = HashMap<String, DownloadProgress>()
    /**
     * Replaced whole by setForceKeepList and read by keptUrls on the background executor.
     */
    private var forceKeepList: Set<HttpUrl> = emptySet()
    /** For each URL being downloaded, the callback of each edition waiting for it. */
    private val waiting = HashMap<HttpUrl, MutableMap<String, IRunnableWith2<HttpUrl, Throwable>>>()

    /**
     * didDownload runs callbacks here, one at a time and in order, away from the thread that
     * reported the download. As a daemon, this thread does not keep the process alive.
     */
    override val delegateExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "com.altero.editionlibrary.delegate").apply { isDaemon = true }
    }

    /**
     * Started as soon as the library is built, so URLs can be queued at once. This library is its
     * delegate.
     */
    private val enqueuer = Enqueuer(4, downloader, this).apply {
        isDaemon = true
        start()
    }

    /**
     * Adds the edition to the library and downloads its assets. It reports downloading from now
     * on, and counts as downloaded once a download of it ended without error.
     */
    fun download(editionId: String, method: DownloadMethod) {
        synchronized(library) {
            // An edition already present keeps its dates and assets. Only a new one gets an empty
            // entry, which has no downloaded date yet.
            if (!library.has(editionId)) {
                library.put(editionId, JSONObject())
                save(libraryFile, library)
            }
        }
        // Reported before the work is queued, so listeners see downloading at once. Under KEEP, a
        // second call while work is running queues nothing new but still reports 0 of 1.
        updateProgress(editionId, DownloadProgress(inProgress = true))
        enqueueWork(editionId, method)
    }

    /** Downloads the assets of a feed without adding it to the library. */
    fun prefetch(feedId: String, method: DownloadMethod) {
        // No library entry is made, so recordEnd ignores the end of this download, and garbage
        // collection may trim its assets unless they are force-kept.
        enqueueWork(feedId, method)
    }

    /**
     * isDownloaded reads library without locking, so it is called here inside the lock.
     */
    fun downloadedEditionIds(): List<String> = synchronized(library) { library.keys().asSequence().filter { isDownloaded(it) }.toList() }

    fun undownload(editionId: String) {
        // Cancels the edition's queued or running worker by its unique name before removing the
        // edition.
        WorkManager.getInstance(App.getContext()).cancelUniqueWork(workName(editionId))
        App.getAnalytics().trackEditionDeleted(editionId)
        remove(editionId)
    }

    fun cancelEditionDownload(editionId: String) {
        WorkManager.getInstance(App.getContext()).cancelUniqueWork(workName(editionId))
        App.getAnalytics().trackEditionDownloadCancelled(editionId)
        // Unlike undownload, only the entry goes. The cached assets and the progress map stay, so
        // progress() keeps returning the last reported state.
        synchronized(library) {
            library.remove(editionId)
            save(libraryFile, library)
        }
    }

    /** The last progress reported; a downloaded edition counts as done until then. */
    fun progress(editionId: String): DownloadProgress =
        synchronized(progresses) { progresses[editionId] }
            ?: if (synchronized(library) { isDownloaded(editionId) }) DownloadProgress(currentProgress = 1) else DownloadProgress()

    /**
     * Called for library editions and prefetched feeds alike. The broadcast carries the derived
     * share: for example, 3 of 12 assets sends 0.25.
     */
    fun updateProgress(identifier: String, progress: DownloadProgress) {
        synchronized(progresses) { progresses[identifier] = progress }
        // Only a finished report (inProgress false) may change the library. It is saved before the
        // broadcast, so receivers that read downloadedEditionIds see the new state.
        if (!progress.inProgress) {
            recordEnd(identifier, progress)
        }
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.EditionUpdate, Bundle().apply {
            putString("editionId", identifier)
            putBoolean("downloading", progress.isDownloading)
            putDouble("progress", progress.progress)
            putString("downloadError", progress.downloadError)
        })
    }

    /**
     * A snapshot built under the lock; later changes do not show in the returned map.
     */
    fun getEditionUserState(): Map<String, EditionUserState> = synchronized(userStates) {
        userStates.keys().asSequence().associateWith { id ->
            val state = userStates.optJSONObject(id)
            // optString gives an empty string for a missing key, and that is turned into null, so
            // a state saved without a partition reads back with partition null.
            EditionUserState(state?.optString("storyURL")?.takeIf { it.isNotEmpty() }, state?.optString("partition")?.takeIf { it.isNotEmpty() })
        }
    }

    fun setEditionUserState(feedId: String, storyUrl: String, partition: String?) {
        synchronized(userStates) {
            // putOpt skips a null partition, so no key is written for it. The feed's whole state
            // is replaced, not merged.
            userStates.put(feedId, JSONObject().put("storyURL", storyUrl).putOpt("partition", partition))
            save(editionUserStateFile, userStates)
        }
    }

    fun updateLastReadDate(editionId: String) {
        synchronized(library) {
            library.optJSONObject(editionId)?.let {
                // Only editions in the library get a date. A later lastRead keeps a downloaded
                // edition from being auto-archived.
                it.put("lastRead", System.currentTimeMillis())
                save(libraryFile, library)
            }
        }
    }

    /** URLs that garbage collection never removes from the cache. */
    fun setForceKeepList(urls: Set<HttpUrl>) {
        forceKeepList = urls
    }

    /**
     * Removes the editions not read within the configured auto-archive period, then trims the
     * cache outside the library's assets to CACHE_SIZE bytes.
     */
    fun runGarbageCollection() {
        // Runs on the app's background executor, so the caller returns at once.
        App.INSTANCE.backgroundExecutor.execute {
            val now = ZonedDateTime.now()
            // If the auto-archive period cannot be read or applied, the cutoff equals now and the
            // isBefore test skips archiving; a zero or negative period skips it the same way.
            // Cache trimming still runs in every case.
            val cutoff = try { now.minus(App.getConfig().autoArchive.defaultOption) } catch (e: Exception) { now }
            if (cutoff.isBefore(now)) {
                val expired = synchronized(library) {
                    library.keys().asSequence().filter { id ->
                        val entry = library.optJSONObject(id)
                        // Only completed downloads expire, judged by the later of the download and
                        // last-read times. For example, an edition downloaded 10 days ago and read
                        // 2 days ago survives a 7-day period.
                        entry?.has("downloaded") == true &&
                            maxOf(entry.optLong("downloaded"), entry.optLong("lastRead")) < cutoff.toInstant().toEpochMilli()
                    }.toList()
                }
                expired.forEach {
                    App.getLog().i("EditionLibrary: auto-archiving %s", it)
                    App.getAnalytics().trackEditionAutoArchived(it)
                    // remove takes the library lock itself, so expired ids are collected first and
                    // removed outside the lock.
                    remove(it)
                }
            }
            // Passes keptUrls, the assets of every remaining entry plus the force-keep list, as
            // the URLs to spare.
            downloader.cache.reduceCacheSizeByRemovingOldestItems(CACHE_SIZE, keptUrls())
        }
    }

    /** The story URLs, images, PDFs and prefetch URLs of an edition, and whether its feed is unchanged. */
    fun assetsAnd304For(identifier: String): ListenableFuture<Pair<Set<HttpUrl>, Boolean>> =
        CallbackToFutureAdapter.getFuture { completer ->
            StoriesFeed.fetch(identifier) { response ->
                if (!response.isSuccessful) {
                    // A failed feed fails the future with the response's error, or with this
                    // IOException when there is none.
                    completer.setException(response.error ?: IOException("Feed $identifier is unavailable"))
                } else {
                    val urls = LinkedHashSet<HttpUrl>()
                    for (story in response.articles) {
                        // Each getter runs inside runCatching, so a URL that throws drops only
                        // that URL. Prefetch URLs go through story.resolveRelativeUrl first.
                        val assets = story.prefetchURLs.mapNotNull { runCatching { story.resolveRelativeUrl(it) }.getOrNull() } +
                            listOf({ story.absoluteUrl }, { story.thumbnailUrl }, { story.alternateThumbnailUrl }, { story.pdfUrl })
                                .mapNotNull { runCatching(it).getOrNull() }
                        // Strings that are not valid HTTP or HTTPS URLs become null and are
                        // dropped. The LinkedHashSet removes duplicates and keeps story order.
                        assets.mapNotNullTo(urls) { it.toHttpUrlOrNull() }
                    }
                    synchronized(library) {
                        // Only library editions store their assets; for a prefetched feed the URLs
                        // are returned but nothing is saved.
                        library.optJSONObject(identifier)?.let { entry ->
                            entry.put("assets", JSONArray((urls + listOfNotNull(response.url)).map { it.toString() }))
                            save(libraryFile, library)
                        }
                    }
                    // The Boolean is true when response.hasChanged() is false.
                    completer.set(Pair(urls, !response.hasChanged()))
                }
            }
            "assetsAnd304For $identifier"
        }

    override fun download(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?, delegateIn: IRunnableWith2<HttpUrl, Throwable>) {
        synchronized(waiting) {
            // A repeat request from the same edition for a URL replaces its callback. Different
            // editions each keep one, so a shared URL reports to all of them.
            urls.forEach { waiting.getOrPut(it) { HashMap() }[identifier] = delegateIn }
        }
        enqueuer.addToQueue(urls, identifier, downloadMethod)
    }

    override fun cancel(urls: Set<HttpUrl>, identifier: String) {
        // Only URLs no other edition waits for leave the queue.
        val unwanted = synchronized(waiting) {
            // Example: URL u is awaited by A and B. cancel(u, A) leaves B waiting, so u stays
            // queued. cancel(u, B) then empties the entry, drops it and returns u for cancelling.
            // A URL nobody waited for counts as unwanted too.
            urls.filter { url ->
                val editions = waiting[url]
                editions?.remove(identifier)
                if (editions.isNullOrEmpty()) waiting.remove(url)
                editions.isNullOrEmpty()
            }.toSet()
        }
        enqueuer.cancel(unwanted)
    }

    override fun didDownload(url: HttpUrl, error: Throwable?) {
        // Removing the entry makes each callback fire at most once per download. A URL that
        // finishes with nobody waiting is ignored.
        val editions = synchronized(waiting) { waiting.remove(url) } ?: return
        delegateExecutor.execute {
            // Failures go to every waiting edition as well; error is null on success.
            editions.values.forEach { it.run(url, error) }
        }
    }

    private fun enqueueWork(identifier: String, method: DownloadMethod) {
        // KEEP leaves unfinished work with the same name in place, so one identifier never has two
        // workers at once.
        WorkManager.getInstance(App.getContext()).enqueueUniqueWork(workName(identifier), ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
                .setInputData(FeedAssetsDownload.inputData(identifier, method))
                .build())
    }

    /** Drops an edition from the library and its assets no other edition keeps from the cache. */
    private fun remove(editionId: String) {
        // The entry is removed and saved under the lock before the cache is touched.
        val entry = synchronized(library) {
            (library.remove(editionId) as? JSONObject).also { save(libraryFile, library) }
        }
        // Computed after the entry is gone, so the removed edition's assets survive only if
        // another entry or the force-keep list names them.
        val kept = keptUrls()
        entry?.optJSONArray("assets")?.let { assets ->
            (0 until assets.length()).mapNotNull { assets.optString(it).toHttpUrlOrNull() }
                .filter { it !in kept }
                .forEach { downloader.cache.remove(it) }
        }
        // Resets progress to idle for listeners. recordEnd then finds no entry and does nothing.
        App.runOnMainThread { updateProgress(editionId, DownloadProgress()) }
    }

    /**
     * A download of a library edition ended: all its assets without error mark it downloaded (its
     * "downloaded" date); an error drops an edition that no download had completed.
     */
    private fun recordEnd(editionId: String, progress: DownloadProgress) {
        synchronized(library) {
            val entry = library.optJSONObject(editionId) ?: return
            // Example: 12 of 12 with no error stamps the date. 11 of 12 with no error, or 0 of 0,
            // leaves the entry untouched.
            if (progress.error == null && progress.totalProgress > 0 && progress.currentProgress == progress.totalProgress) {
                entry.put("downloaded", System.currentTimeMillis())
            } else if (progress.error != null && !entry.has("downloaded")) {
                library.remove(editionId)
            } else {
                // Nothing changed, so the file is not rewritten.
                return
            }
            save(libraryFile, library)
        }
    }

    /**
     * Reads library without locking; every caller holds its lock.
     */
    private fun isDownloaded(editionId: String) = library.optJSONObject(editionId)?.has("downloaded") == true

    private fun keptUrls(): Set<HttpUrl> = synchronized(library) {
        forceKeepList + library.keys().asSequence().flatMap { id ->
            val assets = library.optJSONObject(id)?.optJSONArray("assets") ?: JSONArray()
            (0 until assets.length()).asSequence().mapNotNull { assets.optString(it).toHttpUrlOrNull() }
        }
    }

    private fun read(file: File): JSONObject =
        try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject() }

    private fun save(file: File, json: JSONObject) {
        try {
            file.writeAtomically(json.toString().toByteArray())
        } catch (e: IOException) {
            // A failed write is only logged. Memory keeps the change, and the next successful save
            // writes it.
            App.getLog().w("EditionLibrary: failed to write %s: %s", file.name, e.localizedMessage)
        }
    }

    companion object {
        /** Bytes the cache may hold besides the library's editions. */
        private const val CACHE_SIZE = 200L * 1024 * 1024

        /**
         * Editions and prefetched feeds share one naming scheme, so the same identifier maps to
         * the same unique work either way.
         */
        private fun workName(identifier: String) = "com.altero.pugpigbolt.work.FeedAssetsDownload.$identifier"
    }
}
