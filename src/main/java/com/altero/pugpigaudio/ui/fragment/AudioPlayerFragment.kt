/*
 * Drives the full player screen from a bound audio service. AudioServiceConnection reports
 * connection, track, queue, playback state and available commands through the Delegate callbacks,
 * and each callback refreshes its part of the view. User actions go back out in two ways: play,
 * seek and speed go straight to the MediaBrowser received on connect, while queue moves, removals
 * and clearing go through serviceConnection. currentItem and availableCommands are the shared
 * state that the update methods read. A main-thread Handler polls the position while connected,
 * and the service connection and download listener live from onStart to onStop.
 */
package com.altero.pugpigaudio.ui.fragment

import android.content.res.ColorStateList
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.slider.Slider
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.shareMediaItem
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.domain.userDefinedUrl
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.ui.adapter.AudioQueueAdapter
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBinding
import com.altero.pugpigbolt.ui.views.setTitle
import com.altero.pugpigbolt.ui.views.setUpWithNavController
import com.altero.pugpigbolt.util.StringUtils
import java.text.DecimalFormat

/**
 * The full audio player: the track playing now, its controls, and the queue with the tracks
 * already played and those up next.
 */
class AudioPlayerFragment : Fragment(), AudioServiceConnection.Delegate, QueueHeaderViewHolder.EventListener {
    private var _binding: FragmentAudioPlayerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Created in onCreate, before any view exists, because the slider's label formatter and
     * listeners set up in onCreateView read from it.
     */
    private lateinit var serviceConnection: AudioServiceConnection
    private lateinit var adapter: AudioQueueAdapter
    /**
     * The MediaBrowser received on connect, kept for slider seeks and queue taps; it is null while
     * disconnected, and those actions then do nothing.
     */
    private var mediaController: MediaController? = null
    /**
     * The item last passed to showCurrentItem; whether it is set gates the track-bound controls,
     * the download container and the progress readout.
     */
    private var currentItem: MediaItem? = null
    /**
     * Starts as EMPTY, so every control begins disabled until the service reports what it allows;
     * it returns to EMPTY on disconnect.
     */
    private var availableCommands = Player.Commands.EMPTY

    /** True while the user drags the slider, so the progress updates leave it alone. */
    private var isSeeking = false

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the progress and reposts itself every PROGRESS_INTERVAL_MS, so a single run keeps
     * a loop going until removeCallbacks stops it. The loop starts on connect and stops on
     * disconnect and in onDestroyView.
     */
    private val progressChecker: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /** The controls and the rows follow each download as it moves on. */
    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            adapter.notifyDataSetChanged()
            updateDownloadState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConnection = AudioServiceConnection(requireContext(), this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_player, container, false)
        val theme = App.getTheme()
        binding.setTheme(theme)
        // The toolbar's tint is bound first, so the back icon takes it.
        binding.executePendingBindings()
        binding.toolbar.setUpWithNavController(findNavController())
        binding.toolbar.setTitle(StringUtils.getLocalisableString(R.string.audioplayer_toolbar_title), theme.audioplayer_toolbar_titleFont)

        binding.playingNow.nowPlayingTitle.apply {
            // The layout's own text goes through the theme font style's transform before the style
            // itself is applied to the view.
            text = theme.audioplayer_headerview_nowplaying_title_fontstyle.transform(text.toString())
            theme.audioplayer_headerview_nowplaying_title_fontstyle.apply(this, 12)
        }
        binding.playingNow.trackUrl.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)

        binding.controls.apply {
            // A theme image takes precedence; otherwise the bundled drawable is used, and the !!
            // makes a missing resource fail at once.
            playPause.setPlayIcon(
                theme.audioplayer_control_playbutton_image
                    ?: AppCompatResources.getDrawable(requireContext(), R.drawable.play_circle)!!,
                theme.audioplayer_control_playbutton_tintcolor
            )
            playPause.setPauseIcon(
                theme.audioplayer_control_pausebutton_image
                    ?: AppCompatResources.getDrawable(requireContext(), R.drawable.pause_circle)!!,
                theme.audioplayer_control_pausebutton_tintcolor
            )
            playPause.isPlaying = false
            skipBehind.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)
            download.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
            downloadingIndicator.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_downloading_icon)
            downloadedIndicator.imageTintList = ColorStateList.valueOf(theme.audioplayer_control_check_tintcolor)
            downloadingIndicator.imageTintList = ColorStateList.valueOf(theme.audioplayer_control_downloadbutton_tintcolor)
            (downloadingIndicator.drawable as? AnimationDrawable)?.start()
            // Shows "1x" until the connected browser's actual speed replaces it.
            playbackRate.text = readableSpeed(1f)

            slider.thumbTintList = ColorStateList.valueOf(theme.audioplayer_control_slider_thumbtintcolor)
            slider.trackActiveTintList = ColorStateList.valueOf(theme.audioplayer_control_slider_tintcolor)
            // The slider runs from 0 to 1 over the track; its label shows the time it points at.
            slider.setLabelFormatter { value ->
                serviceConnection.getCurrentDuration()?.takeIf { it > 0 }?.let { TimeUtils.getReadableTime((value * it).toLong()) } ?: ""
            }
            // Only user drags rewrite the elapsed time here, because programmatic slider moves
            // come from updateProgress, which sets that text itself. With a duration of 240000 ms,
            // a drag to 0.25 shows the time for 60000 ms. With no positive duration, the text is
            // left as it was.
            slider.addOnChangeListener { _, value, fromUser ->
                if (fromUser) {
                    serviceConnection.getCurrentDuration()?.takeIf { it > 0 }?.let {
                        timeElapsed.text = TimeUtils.getReadableTime((value * it).toLong())
                    }
                }
            }
            // While isSeeking is true, updateProgress leaves the slider and elapsed text alone, so
            // the thumb is not pulled back every half second during a drag. The seek is sent once,
            // on release, at value times duration. isSeeking is cleared even when no seek could be
            // sent.
            slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {
                    isSeeking = true
                }

                override fun onStopTrackingTouch(slider: Slider) {
                    serviceConnection.getCurrentDuration()?.takeIf { it > 0 }?.let {
                        mediaController?.seekTo((slider.value * it).toLong())
                    }
                    isSeeking = false
                }
            })
        }

        // Queue edits from the rows go to serviceConnection by index, while a tap on a row plays
        // it through playMediaItem.
        adapter = AudioQueueAdapter(
            onClickMediaItem = ::playMediaItem,
            headerEventListener = this,
            onMoveMediaItem = { from, to -> serviceConnection.moveMediaItem(from, to) },
            onRemoveMediaItem = { index -> serviceConnection.removeMediaItem(index) }
        )
        binding.mediaItemList.layoutManager = LinearLayoutManager(requireContext())
        adapter.attachToRecyclerView(binding.mediaItemList)

        // Starts the view as if no track were loaded: the download container is hidden and the
        // controls disabled until the service reports in.
        showCurrentItem(null)
        updateControls()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        serviceConnection.onStart()
        AudioDownloadManager.addListener(downloadListener)
    }

    override fun onResume() {
        super.onResume()
        App.getAnalytics().trackAudioPlayerAppear(requireActivity())
    }

    override fun onStop() {
        super.onStop()
        serviceConnection.onStop()
        AudioDownloadManager.removeListener(downloadListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the polling loop before the binding is dropped, because updateProgress reads
        // binding and would throw once it is null.
        progressHandler.removeCallbacks(progressChecker)
        _binding = null
    }

    override fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser) {
        mediaController = mediaBrowser
        binding.controls.apply {
            playPause.playOnClickListener = View.OnClickListener { mediaBrowser.play() }
            playPause.pauseOnClickListener = View.OnClickListener { mediaBrowser.pause() }
            buffering.setOnClickListener { mediaBrowser.pause() }
            // The skip buttons refresh the progress at once instead of waiting up to half a second
            // for the next poll.
            skipBehind.setOnClickListener { mediaBrowser.seekBack(); updateProgress() }
            skipAhead.setOnClickListener { mediaBrowser.seekForward(); updateProgress() }
            previousTrack.setOnClickListener { mediaBrowser.seekToPrevious() }
            nextTrack.setOnClickListener { mediaBrowser.seekToNext() }
            playbackRate.setOnClickListener {
                val speed = mediaBrowser.playbackParameters.speed
                // Moves to the first entry of SPEEDS above the current speed and wraps to the
                // first entry. For example, 1.25 goes to 1.5, 2 goes back to 0.75, and 0.9, which
                // is not in the list, goes to 1.
                mediaBrowser.setPlaybackSpeed(SPEEDS.firstOrNull { it > speed } ?: SPEEDS.first())
                playbackRate.text = readableSpeed(mediaBrowser.playbackParameters.speed)
            }
            playbackRate.text = readableSpeed(mediaBrowser.playbackParameters.speed)
        }
        // Removing the callback first keeps a repeated connect from starting a second polling loop
        // next to the first.
        progressHandler.removeCallbacks(progressChecker)
        progressChecker.run()
    }

    override fun onAudioServiceDisconnected() {
        progressHandler.removeCallbacks(progressChecker)
        mediaController = null
        availableCommands = Player.Commands.EMPTY
        updateControls()
    }

    override fun onCurrentTrackChanged(mediaItem: MediaItem?) {
        showCurrentItem(mediaItem)
        // The split into history and up next depends on the current index, so it is redrawn
        // whenever the track changes.
        updateQueue()
        updateControls()
    }

    override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {
        updateQueue()
    }

    override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
        binding.controls.apply {
            val buffering = playbackState == Player.STATE_BUFFERING
            // Play/pause shows the pause state only when the player is ready and actually playing.
            // While buffering, the buffering view takes its place, and a click on it pauses.
            playPause.isPlaying = playbackState == Player.STATE_READY && isPlaying
            playPause.isVisible = !buffering
            this.buffering.isVisible = buffering
        }
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        this.availableCommands = availableCommands
        updateControls()
    }

    override fun onClearQueueSelected() {
        // Clears what is up next, leaving the playing track and the history.
        val index = serviceConnection.getCurrentMediaItemIndex()
        val count = serviceConnection.getMediaItems().size
        // Nothing is removed, and nothing is tracked, unless at least one track follows the
        // current one. With 5 items and index 2, removeMediaItems(3, 5) is called; with index 4 or
        // a negative index the range is empty.
        if (index in 0 until count - 1) {
            serviceConnection.removeMediaItems(index + 1, count)
            App.getAnalytics().trackAudioClear()
        }
    }

    override fun onDownloadToggled(checked: Boolean) {
        // Refreshes every queue row and the current track's download controls together.
        adapter.notifyDataSetChanged()
        updateDownloadState()
    }

    private fun playMediaItem(mediaItem: MediaItem) {
        val mediaItems = serviceConnection.getMediaItems()
        // Looks for the tapped instance by identity first, so that of two equal items the tapped
        // one's own position is used. It then falls back to equality; if neither search finds the
        // item, nothing plays.
        val index = mediaItems.indexOfFirst { it === mediaItem }.takeIf { it >= 0 } ?: mediaItems.indexOf(mediaItem)
        mediaController?.takeIf { index >= 0 }?.apply {
            seekTo(index, 0)
            play()
        }
    }

    /**
     * The tracks before the current one are the history and those after it are up next; once the
     * queue has ended, every track is history.
     */
    private fun updateQueue() {
        val mediaItems = serviceConnection.getMediaItems()
        // The track at the current index goes into neither list, since it is shown above them.
        // With 5 items and index 2, history is items 0 to 1 and up next is items 3 to 4. An index
        // at or past the end is clamped to the size, so all 5 items become history and up next is
        // empty.
        val index = serviceConnection.getCurrentMediaItemIndex().coerceIn(0, mediaItems.size)
        adapter.setMediaItems(
            mediaItems.subList(0, index),
            if (index < mediaItems.size) mediaItems.subList(index + 1, mediaItems.size) else emptyList()
        )
    }

    private fun showCurrentItem(mediaItem: MediaItem?) {
        currentItem = mediaItem
        binding.playingNow.apply {
            trackTitle.text = mediaItem?.title
            trackSubtitle.text = mediaItem?.subtitle
            trackSubtitle.isVisible = !mediaItem?.subtitle.isNullOrEmpty()

            // Loads the item's artwork when it has one. With no item or no artwork, the theme's
            // default image is shown, or else the bundled waves drawable.
            val artwork = mediaItem?.artworkUri?.toString().orEmpty()
            if (artwork.isNotEmpty()) {
                AudioBitmapUtils.applyBitmapToImageView(artwork, image, lruCache = null, onCompletion = null)
            } else {
                image.tag = null
                image.setImageDrawable(
                    App.getTheme().audioplayer_headerview_nowplaying_default_image
                        ?: AppCompatResources.getDrawable(image.context, R.drawable.audio_waves)
                )
            }

            // Go to the track's article and share it, as the actions sheet does.
            val parentUrl = mediaItem?.userDefinedUrl.orEmpty()
            trackUrl.isVisible = parentUrl.isNotEmpty()
            trackUrl.setOnClickListener { App.handleDeepLink(context, Uri.parse(parentUrl)) }
            // Share appears only for a link that AudioUriUtils accepts: an http or https address
            // whose host is not localhost. The listeners are set even while their views are
            // hidden.
            binding.controls.share.isVisible = parentUrl.isNotEmpty() && AudioUriUtils.isShareable(parentUrl)
            binding.controls.share.setOnClickListener { context?.let { mediaItem?.shareMediaItem(it) } }
        }
        // Both download listeners capture this call's mediaItem and are replaced on every call, so
        // they always act on the track last shown.
        binding.controls.download.setOnClickListener {
            AudioDownloadManager.download(mediaItem)
        }
        binding.controls.downloadingIndicator.setOnClickListener {
            mediaItem?.let { AudioDownloadManager.remove(it) }
        }
        updateDownloadState()
        updateProgress()
    }

    /**
     * Each control follows the player's available commands; those acting on the track need one
     * playing.
     */
    private fun updateControls() {
        // playPause, previousTrack and playbackRate depend only on the commands; the other
        // controls also need a current item.
        val hasItem = currentItem != null
        binding.controls.apply {
            playPause.isEnabled = availableCommands.contains(Player.COMMAND_PLAY_PAUSE)
            skipBehind.isEnabled = hasItem && availableCommands.contains(Player.COMMAND_SEEK_BACK)
            skipAhead.isEnabled = hasItem && availableCommands.contains(Player.COMMAND_SEEK_FORWARD)
            previousTrack.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS)
            nextTrack.isEnabled = hasItem && availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT)
            playbackRate.isEnabled = availableCommands.contains(Player.COMMAND_SET_SPEED_AND_PITCH)
            slider.isEnabled = hasItem && availableCommands.contains(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
        }
    }

    private fun updateDownloadState() {
        val mediaItem = currentItem
        binding.controls.apply {
            downloadContainer.isVisible = mediaItem != null
            // apply is inline, so this return leaves updateDownloadState itself, with the
            // container already hidden.
            if (mediaItem == null) return
            // The state may arrive once another track plays, so it is checked against that one.
            AudioDownloadManager.stateForMediaItem(mediaItem) { state ->
                if (_binding == null || currentItem?.mediaId != mediaItem.mediaId) return@stateForMediaItem
                // A queued download counts as downloading; any state other than downloading,
                // queued or completed shows the download button.
                val downloading = state == Download.STATE_DOWNLOADING || state == Download.STATE_QUEUED
                val downloaded = state == Download.STATE_COMPLETED
                downloadingIndicator.isVisible = downloading
                downloadedIndicator.isVisible = downloaded
                download.isVisible = !downloading && !downloaded
            }
        }
    }

    private fun updateProgress() {
        // A duration counts only when there is a current item and the value is positive and set.
        // Without one, the position is taken as 0 and both texts are left blank.
        val duration = serviceConnection.getCurrentDuration()?.takeIf { currentItem != null && it > 0 && !TimeUtils.isUnset(it) }
        val position = serviceConnection.getCurrentPosition()?.takeIf { duration != null } ?: 0L
        binding.controls.apply {
            trackLength.text = duration?.let { TimeUtils.getReadableTime(it) } ?: ""
            if (!isSeeking) {
                timeElapsed.text = if (duration != null) TimeUtils.getReadableTime(position) else ""
                // The slider holds the played fraction: 90000 ms of 180000 ms gives 0.5, and a
                // position past the end is clamped to 1.
                slider.value = duration?.let { (position.toFloat() / it).coerceIn(0f, 1f) } ?: 0f
            }
        }
    }

    /**
     * The pattern drops trailing zeros, so 1 gives "1x", 1.5 gives "1.5x" and 0.75 gives "0.75x";
     * the decimal separator follows the default locale.
     */
    private fun readableSpeed(speed: Float) = DecimalFormat("0.##").format(speed) + "x"

    companion object {
        private const val PROGRESS_INTERVAL_MS = 500L
        /**
         * Must stay in ascending order, because the speed button picks the first entry above the
         * current speed and wraps to the first.
         */
        private val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}
