/*
 * Runs one WorkManager job that downloads the asset URLs for an identifier through the app's
 * edition library, then reports progress and analytics for it. startWork asks the library for the
 * URL set and an unchanged flag, then takes one of two paths. If nothing needs fetching it
 * completes at once. Otherwise it hands the URLs to the library and counts down one callback per
 * URL until the future resolves. A callback on the resulting future then logs the outcome and
 * closes the DownloadTrace. pendingError, originalCount and hasTrackedStarted are shared between
 * the download callbacks and that completion callback.
 */
package com.altero.pugpigbolt.work

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.EditionLibrary
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.DownloadTrace
import com.altero.pugpigbolt.util.IRunnableWith2
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import okhttp3.HttpUrl

class FeedAssetsDownload(val context: Context, workerParams: WorkerParameters) :
    ListenableWorker(context, workerParams) {
    private val LOG_TAG = "BoltWorker ${javaClass.simpleName}"

    /**
     * Throws at construction if the input lacks ID; inputData below always sets it.
     */
    private val identifier = workerParams.inputData.getString(ID)!!
    /**
     * A missing name makes valueOf("") throw, which is caught, so an absent or unknown method
     * becomes null; null skips all analytics tracking.
     */
    private val downloadMethod = try { DownloadMethod.valueOf(workerParams.inputData.getString(DOWNLOAD_METHOD) ?: "") } catch (e: Exception) { null }
    private val analyticsCategory: String = workerParams.inputData.getString(ANALYTICS_CATEGORY) ?: ""

    /**
     * Set once the download-started event is sent, so onFailure sends that event only if it has
     * not gone out yet.
     */
    private var hasTrackedStarted: Boolean = false

    @SuppressLint("NewApi")
    override fun startWork(): ListenableFuture<Result> {
        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(inProgress = true))
        App.getLog().v("${LOG_TAG} started for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")
        // Only the first error from any URL is kept here; later ones just raise the failure count.
        var pendingError: Throwable? = null
        // Stays 0 if the asset lookup fails before the transform runs.
        var originalCount = 0
        var future: ListenableFuture<Result> =
            Futures.transformAsync(DownloadTrace.startDownload(identifier, downloadMethod).let {
                App.getEditionLibrary().assetsAnd304For(identifier)
            }, {
                val (urls, unchanged) = it
                originalCount = urls.size
                // There is nothing to fetch when the list is empty, or when it is unchanged and
                // every URL is already cached. Example: unchanged with 3 URLs of which 1 is
                // uncached still downloads all 3.
                val empty = urls.isEmpty() || (unchanged && urls.all { url->
                    App.getEditionLibrary().downloader.cache.isInCache(url)
                })

                if (!empty) {
                    if (downloadMethod != null) {
                        hasTrackedStarted = true;
                        App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
                    }

                    // Bridges the callback-based library download into a future that resolves only
                    // when set is called.
                    CallbackToFutureAdapter.getFuture {
                        it.run {
                            val total = urls.size
                            var remaining = urls.size
                            var failures = 0
                            var lastProgressUpdate: Long = 0L

                            App.getEditionLibrary().download(
                                urls,
                                identifier,
                                downloadMethod,
                                delegateIn = { _, e ->
                                    var progress: EditionLibrary.DownloadProgress? = null
                                    synchronized(this@FeedAssetsDownload) {
                                        // Callbacks may arrive on several threads, so the counters
                                        // change under the worker's lock; each callback, success
                                        // or error, counts as one finished URL.
                                        remaining --
                                        var doProgressUpdate = false

                                        if (e != null) {
                                            // The first error forces a progress update so it shows
                                            // without waiting for the throttle.
                                            if (pendingError == null) {
                                                pendingError = e
                                                doProgressUpdate = true
                                            }
                                            failures ++
                                        }

                                        // The last callback completes the future, so the delegate
                                        // must call back exactly once per URL or the work never
                                        // finishes.
                                        if (remaining == 0) {
                                            doProgressUpdate = true
                                            set(downloadWorkResult(pendingError))
                                        }

                                        val timestamp = System.currentTimeMillis()
                                        // Progress is throttled to one update per 100 ms, except
                                        // for the first error and completion. Example: callbacks
                                        // at 0, 40 and 120 ms publish at 0 and 120 only.
                                        if (timestamp - lastProgressUpdate > 100) {
                                            doProgressUpdate = true
                                            lastProgressUpdate = timestamp
                                        }

                                        if (doProgressUpdate) {
                                            // currentProgress counts only successes: total 10,
                                            // remaining 3, failures 2 gives 7 done and 5
                                            // succeeded.
                                            progress = EditionLibrary.DownloadProgress(
                                                inProgress = !isStopped && remaining > 0,
                                                currentProgress = total - remaining - failures,
                                                totalProgress = total,
                                                // Cancellation isn't reported as an error
                                                error = if (pendingError is CancellationException) null else (pendingError?.localizedMessage))
                                        }
                                    }

                                    progress?.let {
                                        // Posted to the main thread after the lock is released, so
                                        // the library's progress update never runs while the lock
                                        // is held.
                                        Handler(Looper.getMainLooper()).post {
                                            App.getEditionLibrary()
                                                .updateProgress(identifier, it)
                                        }
                                    }
                                })

                            // If cancel is called and work is stopped, we should deregister with the library
                            addCancellationListener(Runnable {
                                // Runs when the future is cancelled, for example when WorkManager
                                // stops the work. It releases the library's hold on these URLs and
                                // resets progress to an empty state.
                                App.getEditionLibrary().cancel(urls, identifier)

                                Handler(Looper.getMainLooper()).post {
                                    App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress())
                                }
                            }, App.getEditionLibrary().delegateExecutor)
                        }
                    }
                } else {
                    // An empty list that is not unchanged shows 0 progress, while an unchanged one
                    // shows 1.
                    Handler(Looper.getMainLooper()).post {
                        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(currentProgress = if (unchanged) 1 else 0))
                    }
                    // The trace is closed here because onSuccess skips endDownload when
                    // isUnchanged is true.
                    DownloadTrace.endDownload(identifier, downloadMethod, originalCount)
                    // Marked isUnchanged even for an empty URL list, so onSuccess only logs and
                    // tracks no analytics.
                    Futures.immediateFuture(Result.success(workDataOf(Pair("isUnchanged", true))))
                }
            }, App.getEditionLibrary().delegateExecutor)


        // Runs on the library's delegate executor after the chained future settles, whether it
        // succeeded or failed.
        Futures.addCallback(future, object : FutureCallback<Result> {
            override fun onSuccess(result: Result) {
                val isFailure = result is Result.Failure

                // stopReason exists only from API 31; the suffix is added only when the work was
                // really stopped.
                val stopReason = if (Build.VERSION.SDK_INT >= 31 && stopReason != WorkInfo.STOP_REASON_NOT_STOPPED) " (stopped $stopReason)" else ""
                val downloadMethod = downloadMethod
                val unchanged = result.outputData.getBoolean("isUnchanged", false)
                // Without a method, or when nothing was downloaded, the outcome is only logged.
                if (downloadMethod == null || unchanged) {
                    App.getLog().v("${LOG_TAG} ${if (isFailure) "failed" else "completed"} for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")
                } else if (isFailure) {
                    // Reached only for a non-Heuristic download with an error, since
                    // downloadWorkResult gives success otherwise.
                    App.getLog().w("${LOG_TAG} failed for '$identifier' from ${downloadMethod.name}: %s.", pendingError?.localizedMessage?.let { it + stopReason })

                    DownloadTrace.endDownload(identifier, downloadMethod, originalCount).apply {
                        App.getAnalytics().trackDownloadFailed(
                            identifier,
                            downloadMethod,
                            bytes(),
                            originalCount,
                            count200s(),
                            count304s(),
                            analyticsCategory,
                            pendingError?.localizedMessage?.let { it + stopReason }
                        )
                    }
                } else {
                    App.getLog().v("$LOG_TAG completed for '$identifier' from ${downloadMethod.name}.")

                    DownloadTrace.endDownload(identifier, downloadMethod, originalCount).apply {
                        App.getAnalytics().trackDownloadCompleted(identifier, downloadMethod, bytes(), originalCount, count200s(), count304s(), analyticsCategory)
                    }
                }
            }

            // Reached when the asset lookup throws or the future is cancelled. Progress is reset
            // to 0 of 1, and a cancellation shows no error text.
            override fun onFailure(t: Throwable) {
                App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(inProgress = false, currentProgress = 0, totalProgress = 1, error = t.localizedMessage.takeIf { it -> t !is CancellationException }))

                val stopReason = if (Build.VERSION.SDK_INT >= 31 && stopReason != WorkInfo.STOP_REASON_NOT_STOPPED) " (stopped $stopReason)" else ""
                App.getLog().w("${LOG_TAG} failed for '${identifier}' from ${downloadMethod?.name ?: "unknown method"}: %s.", t.localizedMessage?.let { it + stopReason })

                downloadMethod?.also {
                    // Sends the start event first if the failure came before any download began,
                    // so a failure always follows a start.
                    if (!hasTrackedStarted) {
                        App.getAnalytics().trackDownloadStarted(
                            identifier,
                            downloadMethod,
                            analyticsCategory
                        )
                    }

                    DownloadTrace.endDownload(
                        identifier,
                        downloadMethod,
                        originalCount
                    ).apply {
                        App.getAnalytics().trackDownloadFailed(
                            identifier,
                            downloadMethod,
                            bytes(),
                            originalCount,
                            count200s(),
                            count304s(),
                            analyticsCategory,
                            t.localizedMessage?.let { it + stopReason }
                        )
                    }
                }
            }
       }, App.getEditionLibrary().delegateExecutor)

        return future
    }

    /**
     * Heuristic downloads report success even with an error; other methods fail on any error.
     */
    private fun downloadWorkResult(error: Throwable?) =
        if (error != null && downloadMethod != DownloadMethod.Heuristic)
            Result.failure()
        else
            Result.success()

    companion object {
        private const val ID = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"
        private const val DOWNLOAD_METHOD = "com.altero.pugpigbolt.work.FeedAssetsDownload.DOWNLOAD_METHOD"
        private const val ANALYTICS_CATEGORY = "com.altero.pugpigbolt.work.FeedAssetsDownload.ANALYTICS_CATEGORY"

        // Heuristic and Push runs use the fixed "/Internal" category; other methods take the
        // current screen category when the input is built.
        fun inputData(identifier: String, downloadMethod: DownloadMethod): Data {
            return Data.Builder()
                .putString(ID, identifier)
                .putString(DOWNLOAD_METHOD, downloadMethod.name)
                .putString(ANALYTICS_CATEGORY, if (setOf(DownloadMethod.Heuristic, DownloadMethod.Push).contains(downloadMethod)) "/Internal" else App.getAnalytics().screenCategory())
                .build()
        }
    }

    /**
     * The library side of the contract: download must invoke the delegate once per URL, and it
     * runs its callbacks on delegateExecutor.
     */
    interface Delegate {
        val delegateExecutor: Executor

        fun download(
            urls: Set<HttpUrl>,
            identifier: String,
            downloadMethod: DownloadMethod?,
            delegate: IRunnableWith2<HttpUrl, Throwable>
        )
        /**
         * Called from the cancellation listener with the same URL set and identifier that were
         * passed to download.
         */
        fun cancel(urls: Set<HttpUrl>, identifier: String)
    }
}
