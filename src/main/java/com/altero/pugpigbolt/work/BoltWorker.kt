/*
 * Schedules and runs a WorkManager job that updates the catalogue feed and then downloads again
 * every edition already downloaded. startBackgroundUpdate keeps one periodic job per app, or
 * cancels it when background fetch is off. forceBackgroundUpdate queues a one-off run under a
 * separate name. Both kinds run doWork on a WorkManager background thread.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.DownloadMethod
import java.util.concurrent.TimeUnit

/**
 * Background update: refreshes the catalogue and brings the editions of the library up to date.
 * Runs periodically while the configuration enables background fetch, or once on request.
 */
class BoltWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val LOG_TAG = "BoltWorker ${javaClass.simpleName}"

    override fun doWork(): Result {
        // App.awaitReady runs before any App service is used.
        App.awaitReady()
        App.getLog().v("$LOG_TAG started.")
        App.getCatalogFeed().update()
        // Only editions already downloaded are refreshed, each with the Heuristic method; doWork
        // reports success whatever happens in these calls.
        App.getEditionLibrary().downloadedEditionIds().forEach {
            App.getEditionLibrary().download(it, DownloadMethod.Heuristic)
        }
        return Result.success()
    }

    companion object {
        private const val PERIODIC_WORK = "com.altero.pugpigbolt.work.BoltWorker"
        private const val FORCED_WORK = "com.altero.pugpigbolt.work.BoltWorker.forced"

        @JvmStatic
        fun startBackgroundUpdate() {
            val workManager = WorkManager.getInstance(App.getContext())
            // Turning the setting off also cancels a periodic job that is already queued.
            if (!App.getConfig().enableBackgroundFetch) {
                workManager.cancelUniqueWork(PERIODIC_WORK)
                return
            }
            // Runs at most once every six hours, and only with a connected network.
            val request = PeriodicWorkRequest.Builder(BoltWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule as it is, so calling this on every launch does not
            // restart the interval.
            workManager.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        @JvmStatic
        fun forceBackgroundUpdate() {
            // REPLACE cancels a pending forced run and queues a fresh one, which has no network
            // constraint, unlike the periodic job.
            WorkManager.getInstance(App.getContext())
                .enqueueUniqueWork(FORCED_WORK, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(BoltWorker::class.java).build())
        }
    }
}
