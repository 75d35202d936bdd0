/*
 * Builds an ExoPlayer for spoken audio that reads through AudioPlayerCache, wraps it in
 * AnalyticsPlayer and exposes the wrapper as a media library session. Controllers add items
 * through Callback, which restores their addresses, may queue downloads, shows the mini player and
 * announces the change by broadcast. AnalyticsPlayer sees commands through its overrides and
 * events as its own listener, and leaves the placeholder out of every report. onDestroy releases
 * the player and then the session.
 */
package com.altero.pugpigaudio.service

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.audioUri
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigbolt.App

/**
 * Plays the audio queue in the background and serves it to [AudioServiceConnection]s, with the
 * media notification and lock-screen controls that Media3 gives a session.
 *
 * The playlist always ends with a short silent placeholder: the queue is every item before it,
 * and a player standing on it has finished the queue.
 */
@OptIn(UnstableApi::class)
class AudioPlayerService : MediaLibraryService() {
    /**
     * Null before onCreate and after onDestroy.
     */
    private var mediaLibrarySession: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        // The true flag turns on audio focus handling, so playback pauses when another app takes
        // focus, and becoming noisy pauses it when headphones are unplugged; 15,000 ms is the step
        // for both seekBack and seekForward, and the placeholder added below lasts one
        // microsecond.
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(AudioPlayerCache.playbackDataSourceFactory()))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            .build()
        // Left unprepared, so no media notification shows before audio is played; the session
        // prepares the player on the first play.
        exoPlayer.addMediaSource(SilenceMediaSource.Factory().setDurationUs(1).createMediaSource())
        val player = AnalyticsPlayer(exoPlayer)
        // The wrapper listens to its own events, which is how onMediaItemTransition and the other
        // callbacks below receive them.
        player.addListener(player)
        // The session drives the wrapper, so controller commands pass through the overrides before
        // reaching ExoPlayer.
        mediaLibrarySession = MediaLibrarySession.Builder(this, player, Callback()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaLibrarySession

    override fun onDestroy() {
        mediaLibrarySession?.let {
            // Releasing the session does not release its player, so the player is released here on
            // its own, first.
            it.player.release()
            it.release()
        }
        mediaLibrarySession = null
        super.onDestroy()
    }

    private inner class Callback : MediaLibrarySession.Callback {
        /**
         * Items reach the session without their address, which is restored from the request
         * metadata. Queued items are downloaded when "available offline" is on, and the mini
         * player is shown again.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            // buildUpon keeps each item's id and metadata and only sets the playback address.
            val playable = mediaItems.map { it.buildUpon().setUri(it.audioUri).build() }.toMutableList()
            if (AudioPlayerCache.getAvailableOfflineEnabled()) playable.forEach { AudioDownloadManager.download(it) }
            App.getAudioPreferences().setShowMiniPlayer(true)
            AudioActionBroadcastReceiver.send(this@AudioPlayerService, AudioActionBroadcastReceiver.Action.MediaItemsAdded)
            // The items are ready at once, so the session adds them without waiting.
            return Futures.immediateFuture(playable)
        }
    }

    /**
     * Reports the listener's actions and the tracks' progress to analytics; the placeholder is
     * never reported.
     */
    private class AnalyticsPlayer(player: Player) : ForwardingPlayer(player), Player.Listener {
        private var lastItem: MediaItem? = null
        private var lastDuration = C.TIME_UNSET

        /**
         * With three tracks and the placeholder the count is 4, so indices 0 to 2 give their track
         * and index 3 gives null.
         */
        private fun queuedItem() = if (currentMediaItemIndex < mediaItemCount - 1) currentMediaItem else null

        override fun play() {
            // Reported before forwarding, so the position and duration are the values from before
            // the command acts.
            queuedItem()?.let { App.getAnalytics().trackAudioPlay(it, currentPosition, duration) }
            super.play()
        }

        override fun pause() {
            queuedItem()?.let { App.getAnalytics().trackAudioPause(it, currentPosition, duration) }
            super.pause()
        }

        override fun seekBack() {
            queuedItem()?.let { App.getAnalytics().trackAudioSeekBack15(it, currentPosition) }
            super.seekBack()
        }

        override fun seekForward() {
            queuedItem()?.let { App.getAnalytics().trackAudioSeekForward15(it, currentPosition) }
            super.seekForward()
        }

        override fun seekToPrevious() {
            queuedItem()?.let { App.getAnalytics().trackAudioSkipBack(it, currentPosition, duration) }
            super.seekToPrevious()
        }

        override fun seekToNext() {
            queuedItem()?.let { App.getAnalytics().trackAudioSkipForward(it, currentPosition, duration) }
            super.seekToNext()
        }

        override fun setPlaybackSpeed(speed: Float) {
            // Reported even with no queued item, in which case the item passed is null.
            App.getAnalytics().trackAudioSpeedChanged(speed, queuedItem())
            super.setPlaybackSpeed(speed)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) queuedItem()?.let { App.getAnalytics().trackAudioStartedPlaying(it, currentPosition, duration) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val finished = lastItem
            // Only an automatic transition means the earlier track played to its end; skips and
            // seeks are not reported as complete, and nothing is reported when the earlier item
            // was the placeholder.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && finished != null) {
                App.getAnalytics().trackAudioTrackComplete(finished, lastDuration)
            }
            // Remembers the new item, or null on the placeholder, for its own completion; its
            // duration may still be unset until it is ready.
            lastItem = queuedItem()
            lastDuration = duration
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The duration is known once the track is ready, and kept for its completion.
            if (playbackState == Player.STATE_READY) lastDuration = duration
        }
    }

    companion object {
        private const val SEEK_INCREMENT_MS = 15_000L
    }
}
