/*
 * Keeps one Media3 DownloadManager built over AudioPlayerCache's database, cache and upstream
 * factory, and forwards downloads, removals, stop requests and listeners to it by media id.
 * AudioPlayerCache.initialise must run before initialise here. Before initialise,
 * stateForMediaItem reports -1 and every other call does nothing.
 */
package com.altero.pugpigaudio.domain

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigbolt.App

/**
 * Downloads audio into [AudioPlayerCache] for offline play, one download per media id.
 * Downloads run while the app's process runs.
 */
@OptIn(UnstableApi::class)
object AudioDownloadManager {
    /** Reported by [stateForMediaItem] for an item never downloaded. */
    private const val STATE_NONE = -1
    /**
     * Any non-zero stop reason keeps a download stopped.
     */
    private const val STOP_REASON_USER = 1

    private var downloadManager: DownloadManager? = null

    @JvmStatic
    fun initialise() {
        // A second call releases the earlier manager first, so only one manager works on the
        // cache.
        downloadManager?.release()
        // resumeDownloads lets stored and newly added downloads start.
        downloadManager = DownloadManager(
            App.getContext(),
            AudioPlayerCache.databaseProvider,
            AudioPlayerCache.cache,
            AudioPlayerCache.upstreamDataSourceFactory(),
            Runnable::run
        ).apply { resumeDownloads() }
    }

    /**
     * The listener hears, on the main thread, each change of a download's state.
     */
    fun addListener(listener: DownloadManager.Listener) {
        downloadManager?.addListener(listener)
    }

    fun removeListener(listener: DownloadManager.Listener) {
        downloadManager?.removeListener(listener)
    }

    /**
     * Starts or resumes the download of the item's audio; an item without audio is skipped.
     */
    fun download(mediaItem: MediaItem?) {
        val uri = mediaItem?.audioUri ?: return
        // The media id is the download id, so adding the same item again updates its existing
        // download instead of starting a second one.
        downloadManager?.addDownload(DownloadRequest.Builder(mediaItem.mediaId, uri).build())
    }

    /**
     * Cancels the download and deletes what was stored.
     */
    fun remove(mediaItem: MediaItem) {
        downloadManager?.removeDownload(mediaItem.mediaId)
    }

    /**
     * Calls back with the item's Download.STATE_* value, or -1 when it has no download.
     */
    fun stateForMediaItem(mediaItem: MediaItem, callback: (Int) -> Unit) {
        // The lookup reads the download index on the calling thread, and the callback runs before
        // this method returns.
        callback(downloadManager?.downloadIndex?.getDownload(mediaItem.mediaId)?.state ?: STATE_NONE)
    }

    /**
     * Stops unfinished downloads, keeping what they stored; downloading an item again resumes it.
     */
    fun stopActiveDownloads() {
        // currentDownloads holds the queued and running downloads; setStopReason stops each one by
        // its id.
        downloadManager?.let { manager ->
            manager.currentDownloads.forEach { manager.setStopReason(it.request.id, STOP_REASON_USER) }
        }
    }
}
