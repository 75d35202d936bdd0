/*
 * Binds a caller to the audio playback service through a Media3 MediaBrowser and turns player
 * events into Delegate callbacks. onStart marks the connection active, builds the browser
 * asynchronously and registers a receiver that retries the connection when items are added while
 * no future is held. onStop reverses all three steps, so each onStart must be paired with exactly
 * one onStop. When the future completes, setMediaBrowser pushes an initial snapshot to the
 * delegate and attaches a Listener for later changes. Queue queries leave the timeline's final
 * window out of the visible list, and queue edits go straight to the browser, with failures logged
 * rather than thrown.
 */
package com.altero.pugpigaudio.service

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigbolt.App

/**
 * hints is passed unchanged as the connection hints of every browser this instance builds. When
 * delegate is null, nothing is notified and no Listener is attached.
 */
@OptIn(UnstableApi::class)
class AudioServiceConnection(
    val context: Context,
    val delegate: Delegate?,
    val hints: Bundle = bundleOf()
) {
    /**
     * On connect an implementation receives the connection, then a full snapshot of track, queue,
     * commands and state, and after that individual changes as they happen.
     */
    interface Delegate {
        open fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser)
        open fun onAudioServiceDisconnected()
        open fun onCurrentTrackChanged(mediaItem: MediaItem?)
        open fun onMediaItemsChanged(mediaItems: List<MediaItem>)
        open fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean)
        open fun onAvailableCommandsChanged(availableCommands: Player.Commands)
    }

    /**
     * Non-null from connectToService until disconnectFromService. The receiver also reads it to
     * tell whether a connection attempt is already outstanding.
     */
    private var mediaBrowserFuture: ListenableFuture<MediaBrowser>? = null

    /**
     * Assigned only once the future resolves. Until then, every query returns null, -1 or an empty
     * list, and every edit does nothing.
     */
    private var mediaBrowser: MediaBrowser? = null
    private var isActive: Boolean = false

    /**
     * Reconnects only after a MediaItemsAdded broadcast when no future is held, for example after
     * a disconnect while still started.
     */
    private val audioActionBroadcastReceiver = AudioActionBroadcastReceiver { action ->
        if(mediaBrowserFuture == null && action == AudioActionBroadcastReceiver.Action.MediaItemsAdded) {
            connectToService()
        }
    }

    fun onStart() {
        isActive = true
        connectToService()
        ContextCompat.registerReceiver(
            context,
            audioActionBroadcastReceiver,
            audioActionBroadcastReceiver.intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun onStop() {
        isActive = false
        disconnectFromService()
        context.unregisterReceiver(audioActionBroadcastReceiver)
    }

    private fun connectToService() {
        // Stops a broadcast that arrives after onStop from opening a new connection.
        if(isActive.not()) return
        mediaBrowserFuture = MediaBrowser.Builder(
            context,
            SessionToken(context, ComponentName(context, AudioPlayerService::class.java))
        )
            .setConnectionHints(hints)
            .buildAsync()

        mediaBrowserFuture!!.addListener({
            // Only the first completion installs the browser. A later call returns early, so the
            // delegate is not given a second snapshot.
            if(mediaBrowser != null) return@addListener
            try {
                val future = mediaBrowserFuture
                // The field is read again at completion time. If disconnectFromService cleared it
                // first, the result is dropped.
                if (future != null && future.isDone && future.isCancelled.not()) {
                    setMediaBrowser(future.get())
                }
            } catch (e: Exception) {
                // A failed or rejected connection is only logged. mediaBrowser stays null and the
                // delegate is not told.
                App.getLog().w("AudioServiceConnection: unable to get media browser: %s", e.toString())
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * Does nothing when no future is held, so the delegate hears about a disconnect only if a
     * connection was attempted.
     */
    fun disconnectFromService() {
        mediaBrowserFuture?.let {
            MediaBrowser.releaseFuture(it)
            mediaBrowserFuture = null
            mediaBrowser = null
            delegate?.onAudioServiceDisconnected()
        }
    }

    /**
     * The snapshot is sent before the Listener is attached, so the delegate sees the initial state
     * first and then only the changes after it.
     */
    private fun setMediaBrowser(mediaBrowser: MediaBrowser) {
        this.mediaBrowser = mediaBrowser
        delegate?.let {
            it.onAudioServiceConnected(this, mediaBrowser)
            it.onCurrentTrackChanged(getCurrentMediaItem())
            it.onMediaItemsChanged(getMediaItems())
            it.onAvailableCommandsChanged(mediaBrowser.availableCommands)
            it.onPlaybackStateChanged(mediaBrowser.playbackState, mediaBrowser.isPlaying)
            mediaBrowser.addListener(Listener(mediaBrowser))
        }
    }

    /**
     * Both getters return null while disconnected.
     */
    fun getCurrentDuration() = mediaBrowser?.duration
    fun getCurrentPosition() = mediaBrowser?.currentPosition

    fun getCurrentMediaItem(): MediaItem? {
        return mediaBrowser?.let { mb ->
            mb.currentTimeline.let {
                // The final window never counts as a current track. With 3 windows, last is 2:
                // index 1 returns its item, while index 2 returns null.
                val last = it.windowCount -1
                if(mb.currentMediaItemIndex < last) mb.currentMediaItem else null
            }
        }
    }

    /**
     * Covers windows 0 through windowCount-2. With 4 windows it maps indices 0, 1 and 2, and with
     * 0 or 1 window it yields an empty list.
     */
    fun getMediaItems(): List<MediaItem> {
        return mediaBrowser?.let { mb ->
            (0 until mb.currentTimeline.windowCount-1).map { mb.getMediaItemAt(it) }
        } ?: emptyList()
    }

    /**
     * Gives -1 while disconnected. The index counts positions in the full timeline.
     */
    fun getCurrentMediaItemIndex() = mediaBrowser?.currentMediaItemIndex ?: -1

    /**
     * A queue counts as empty when it has at most one window. A windowCount of 1 gives 0>=0, which
     * is true, while 2 gives 0>=1, which is false. A disconnected browser is also reported as
     * empty.
     */
    fun isEmpty() = (mediaBrowser?.let { if(it.currentTimeline != null) it.currentTimeline.windowCount else 0 } ?: 0).let { 0>=it-1 }

    /**
     * completion is never called while disconnected. Otherwise it runs on the thread that
     * completes the future and reports true only for RESULT_SUCCESS.
     */
    fun sendCustomCommand(sessionCommand: SessionCommand, args: Bundle, completion: ((Boolean) -> Unit)? = null) {
        mediaBrowser?.let {
            val future = it.sendCustomCommand(sessionCommand, args)
            completion?.let { comp ->
                Futures.addCallback(future, object : FutureCallback<SessionResult> {
                    override fun onSuccess(result: SessionResult) {
                        comp(result.resultCode == SessionResult.RESULT_SUCCESS)
                    }

                    override fun onFailure(t: Throwable) {
                        comp(false)
                    }
                }, MoreExecutors.directExecutor())
            }
        }
    }

    fun moveMediaItem(fromIndex: Int, toIndex: Int) {
        try {
            // Indices refer to the full timeline, including the final window that getMediaItems
            // leaves out.
            mediaBrowser?.moveMediaItem(fromIndex, toIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to move media item: %s", e.toString())
        }
    }

    fun removeMediaItem(removeIndex: Int) {
        try {
            mediaBrowser?.removeMediaItem(removeIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to remove media item: %s", e.toString())
        }
    }

    fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        try {
            mediaBrowser?.removeMediaItems(fromIndex, toIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to remove media items: %s", e.toString())
        }
    }

    /**
     * With 4 items and the current item at 1, addToFront without play inserts at 2, and addToFront
     * with play inserts at 1. By default the item goes in at lastIndex 3, just before the final
     * item.
     */
    fun addMediaItem(mediaItem: MediaItem, addToFront: Boolean, play: Boolean) {
        try {
            mediaBrowser?.let { mb ->
                // Prepare some states to check
                val currentIndex = mb.currentMediaItemIndex
                val lastIndex = mb.mediaItemCount - 1
                val currentIsLast = currentIndex == lastIndex
                val onlyOneItem = mb.mediaItemCount <= 1

                // Determine insertion index
                val insertIndex = if (addToFront && !isEmpty()) {
                    // Insert at the current item, or right after it when not playing straight away
                    if (play || currentIsLast) currentIndex else currentIndex + 1
                } else {
                    // Insert at the last index (default behavior)
                    lastIndex
                }

                // Add the item at desired position
                mb.addMediaItem(insertIndex, mediaItem)

                // Reasons to start playback
                val shouldStartPlayback = play || (addToFront && (onlyOneItem || currentIsLast))

                // When the current item was the last one, the player is moved onto the new item
                // even without play. In that case playWhenReady is set to false, so the item is
                // cued but not started.
                if (shouldStartPlayback || currentIsLast) {
                    mb.seekTo(insertIndex, 0)

                    mb.playWhenReady = shouldStartPlayback
                    if(shouldStartPlayback) {
                        mb.play()
                    }
                }
                // Tracked even when playback does not start, but only when a browser is connected
                // and nothing above threw.
                App.getAnalytics().trackAudioAddToQueue(mediaItem)
            }
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to add media item: %s", e.toString())
        }
    }

    /**
     * Keeps the browser so that isPlaying and playbackState are read at event time rather than
     * taken from the event arguments.
     */
    private inner class Listener(private val mediaBrowser: MediaBrowser) : Player.Listener {

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            delegate?.onCurrentTrackChanged(getCurrentMediaItem())
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            delegate?.onPlaybackStateChanged(playbackState, mediaBrowser.isPlaying)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            delegate?.onMediaItemsChanged(getMediaItems())
        }

        /**
         * Play and pause changes use the same delegate call as state changes, with both values
         * read fresh.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            delegate?.onPlaybackStateChanged(mediaBrowser.playbackState, mediaBrowser.isPlaying)
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            delegate?.onAvailableCommandsChanged(availableCommands)
        }
    }

    companion object {

        const val ADD_MEDIA_ITEMS_HINT = "com.altero.pugpigaudio.service.AudioServiceConnection.ADD_MEDIA_ITEMS_HINT"

        /**
         * Opens a one-shot connection that adds the item once connected and then stops itself. The
         * hint tells the service that this connection exists to add items.
         */
        fun addMediaItem(context: Context, mediaItem: MediaItem, addToFront: Boolean, shouldPlay: Boolean) {
            val connection = AudioServiceConnection(
                context, object : SimpleDelegate() {
                    override fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser) {
                        // One-shot connection: queue the item, then release the connection
                        connection.addMediaItem(mediaItem, addToFront, shouldPlay)
                        // Stopping releases the future, clears the browser and unregisters the
                        // receiver, so this connection object is not used again.
                        connection.onStop()
                    }
                },
                hints = bundleOf(ADD_MEDIA_ITEMS_HINT to true)
            )
            connection.onStart()
        }

        /**
         * An implementation where every callback does nothing, so callers override only the events
         * they need.
         */
        open class SimpleDelegate: Delegate {
            override fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser) {}
            override fun onAudioServiceDisconnected() {}
            override fun onCurrentTrackChanged(mediaItem: MediaItem?) {}
            override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {}
            override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {}
            override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
        }
    }
}
