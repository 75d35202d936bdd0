/*
 * Shows a compact audio player bar that follows a media session through AudioServiceConnection,
 * which calls back into this fragment as its Delegate. The connection is opened in onStart and
 * closed in onStop. On connect, the controller's play, pause, seek and stop are wired to the
 * buttons, and the track, command and playback-state callbacks then update the title, artwork,
 * enabled buttons and the play, pause or buffering view. While shown, a main-thread runnable polls
 * the position every 100 ms to fill the progress bar. A tap on the root opens the full player, and
 * horizontal swipes that start on a button are forwarded to the MotionLayout root, whose end state
 * exposes a dismiss control.
 */
package com.altero.pugpigaudio.ui.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.os.postDelayed
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.navigation.fragment.findNavController
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBinding
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference
import kotlin.math.abs

class MiniAudioPlayerFragment : Fragment(), AudioServiceConnection.Delegate {
    private lateinit var binding: FragmentMiniAudioPlayerBinding
    /**
     * Weakly held last rendered item, used only to skip repeat track callbacks for the same item;
     * cleared on disconnect so the next callback renders again.
     */
    private var currentItem: WeakReference<MediaItem>? = null
   private lateinit var serviceConnection: AudioServiceConnection

    /**
     * A no-op until onMediaControllerConnected replaces it, so dismissing before a connection only
     * runs the rest of the dismiss handler.
     */
    private var onDismiss: Runnable = Runnable {  }

    /**
     * Holds only the delayed end of the seek window, kept apart from progressHandler so that
     * removeCallbacksAndMessages(null) never cancels progress polling.
     */
    private val setSeekHandler =  Handler(Looper.getMainLooper())
    private val progressHandler =  Handler(Looper.getMainLooper())
    /**
     * Guards against starting a second self-reposting chain, because show runs the checker
     * directly each time it is called.
     */
    private var progressCheckerRunning = false
    /**
     * Updates progress and reposts itself every 100 ms; only onAudioServiceDisconnected removes
     * it.
     */
    private val progressChecker: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 100 )
        }
    }

    /**
     * False during the 500 ms window after a skip, so a brief buffering state does not flash over
     * the play button.
     */
    private var canShowBuffer = true
    /**
     * A buffering display held back during the seek window; each playback state change replaces or
     * clears it, so only the latest state can apply.
     */
    private var pendingInterfaceUpdate: Runnable? = null
    /**
     * Latched true by handleScroll once a swipe from a button reads as horizontal, and cleared on
     * that swipe's ACTION_UP.
     */
    private var isScrollingHorizontallyOnButton = false

    /**
     * A single tap on the root opens the full player; other gestures keep the default false
     * result.
     */
    private val gestureDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    findNavController().navigate(NavGraphDirections.actionGlobalAudioPlayer())
                    return true
                }
            },
        )

    private val horizontalScrollGestureDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    downEvent: MotionEvent?,
                    currentEvent: MotionEvent,
                    distanceX: Float,
                    distanceY: Float,
                ): Boolean = handleScroll(downEvent, currentEvent)

                override fun onFling(
                    downEvent: MotionEvent?,
                    currentEvent: MotionEvent,
                    velocityX: Float,
                    velocityY: Float,
                ): Boolean = handleScroll(downEvent, currentEvent)

                // The direction is judged on each scroll until it reads as horizontal, then it
                // latches; a tie counts as horizontal. For example, a 30 px x move and a 10 px y
                // move sets the flag, while 5 px x and 20 px y leaves it false for the next event
                // to judge again.
                private fun handleScroll(
                    downEvent: MotionEvent?,
                    currentEvent: MotionEvent,
                ): Boolean {
                    if (downEvent != null) {
                        if (!isScrollingHorizontallyOnButton) {
                            val xDelta =
                                abs(currentEvent.x - downEvent.x)
                            val yDelta =
                                abs(currentEvent.y - downEvent.y)
                            isScrollingHorizontallyOnButton = yDelta <= xDelta
                        }
                    }
                    // Claims every scroll and fling so the detector keeps tracking the gesture.
                    return true
                }
            },
        )

    // Horizontal swipes that start on a control are forwarded to the MotionLayout.
    private fun onButtonTouchEvent(event: MotionEvent): Boolean{
        horizontalScrollGestureDetector.onTouchEvent(event)
        // ACTION_DOWN is always passed on, so the root knows where a swipe that turns out
        // horizontal began; the flag is cleared after the forward, so the ACTION_UP that ends a
        // horizontal swipe reaches the root too and the transition settles.
        if (isScrollingHorizontallyOnButton || event.action == MotionEvent.ACTION_DOWN) {
            binding.root.onTouchEvent(event)
        }
        if (isScrollingHorizontallyOnButton && event.action == MotionEvent.ACTION_UP) {
            isScrollingHorizontallyOnButton = false
        }
        // Returning false lets the button still handle the touch itself, so taps still reach its
        // click listeners.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so onStart and onStop always have a connection to open and close.
        serviceConnection = AudioServiceConnection(requireContext(), this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_mini_audio_player, container, false)
        binding.setTheme(App.getTheme())

        binding.root.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event)
        }
        // All three controls share one handler, so a swipe can start on any of them.
        binding.skipBehind.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        binding.playPause.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        binding.buffering.setOnTouchListener { _, event -> onButtonTouchEvent(event) }

        // Runs the stop-and-disconnect action, clears the show preference so later connects
        // disconnect at once, and snaps the MotionLayout back to its start state.
        binding.dismiss.setOnClickListener({
            onDismiss.run()
            binding.playPause.callOnClick()
            App.getAudioPreferences().setShowMiniPlayer(false)
            binding.root.progress = 0f
        })

        binding.skipBehind.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)
        binding.dismiss.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_floater_action_dismiss)
        // Dismiss starts unclickable and hidden from accessibility, and only the transition
        // listener turns it on once the end state is reached.
        binding.dismiss.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        binding.dismiss.setClickable(false)
        binding.dismiss.isFocusable = false

        // Both controls stay disabled until onAvailableCommandsChanged reports what the session
        // allows.
        binding.skipBehind.setEnabled(false)
        binding.playPause.setPlayIcon(
            App.getTheme().miniplayer_play_icon,
            App.getTheme().miniplayer_iconColor
        )
        binding.playPause.setPauseIcon(
            App.getTheme().miniplayer_pause_icon,
            App.getTheme().miniplayer_iconColor
        )
        binding.playPause.setEnabled(false)

        binding.root.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            }

            override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                // Any completed state other than R.id.end, including a return to start, turns the
                // dismiss control off again.
                val expanded = (currentId == R.id.end)
                with(binding.dismiss) {
                    setClickable(expanded)
                    setFocusable(expanded)
                    setImportantForAccessibility(if (expanded) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO)

                }
            }

            override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
            }
        })

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        serviceConnection.onStart()
    }

    override fun onStop() {
        super.onStop()
        serviceConnection.onStop()
    }

    override fun onAudioServiceDisconnected() {
        // Stops polling and resets the flag so the next show starts a fresh chain.
        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker)
            progressCheckerRunning = false
        }
        // Clearing makes get() return null, so after a reconnect the same item no longer matches
        // and is rendered again.
        currentItem?.clear()
    }

    /**
     * Hides first, then drops the session connection.
     */
    private fun disconnectFromService(animate: Boolean) {
        hide(animate)
        serviceConnection.disconnectFromService()
    }

    override fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser) {
        // Binds the controls only when the mini player is enabled and the connection has items;
        // otherwise it hides without animation and disconnects.
        if (App.getAudioPreferences().showMiniPlayer() && !serviceConnection.isEmpty()) {
            onMediaControllerConnected(mediaBrowser)
        } else {
            disconnectFromService(animate = false)
        }
    }

    /**
     * A null item hides the bar. An item equal to the one already held returns early. Any other
     * item updates the title and artwork, then shows the bar.
     */
    override fun onCurrentTrackChanged(mediaItem: MediaItem?) {
        if (mediaItem == null) {
            currentItem = null
            hide(animate = false)
            return
        }

        currentItem?.let {
            if (it.get() == mediaItem) {
                return
            }
        }
        currentItem = WeakReference(mediaItem)

        binding.title.isSelected = true
        binding.title.text = mediaItem.title

        val image  =  mediaItem.artworkUri

        if (image?.toString()?.isNotEmpty() == true) {
            // Loads the artwork as a square sized to the root's minimum height, and hides the
            // image if the load does not complete.
            AudioBitmapUtils.applyBitmapToImageView(image.toString(),
                binding.image,
                Size(binding.root.minHeight, binding.root.minHeight),
                null,
                { complete -> binding.image.visibility = if (complete) VISIBLE else GONE })
        } else {
            // Without artwork, falls back to the theme's default image and hides the view when the
            // theme has none.
            val defaultImage = App.getTheme().miniplayer_default_image
            binding.image.setImageDrawable(defaultImage)
            if (defaultImage == null) {
                binding.image.visibility = GONE
            } else {
                binding.image.visibility = VISIBLE
            }
        }
        show()
    }

    override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        // Each control follows its own command, so skip back can be disabled while play/pause
        // stays enabled.
        binding.skipBehind.setEnabled(availableCommands.contains(Player.COMMAND_SEEK_BACK))
        binding.playPause.setEnabled(availableCommands.contains(Player.COMMAND_PLAY_PAUSE))
    }

    override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
        // Dropping the pending update stops a stale buffering view from appearing after, say,
        // READY arrives inside the seek window.
        pendingInterfaceUpdate = null
        when (playbackState) {
            Player.STATE_IDLE ->
              showPlayButton()
            // If a skip gives BUFFERING then READY within 500 ms, buffering is never shown; if
            // BUFFERING is still the last state at 500 ms, the deferred update shows it.
            Player.STATE_BUFFERING ->
                if (canShowBuffer) {
                    showBuffering()
                } else {
                    pendingInterfaceUpdate = Runnable { showBuffering() }
                }
            Player.STATE_READY ->
                if (isPlaying) {
                    showPauseButton()
                } else {
                    showPlayButton()
                }
            Player.STATE_ENDED -> showPlayButton()
        }
    }

    /**
     * Every listener captures this controller, so controls act on the session that is currently
     * connected.
     */
    private fun onMediaControllerConnected(mediaController: MediaController) {
        binding.skipBehind.setOnClickListener {
            // Opens the seek window before seeking and updates progress at once, instead of
            // waiting for the next 100 ms poll.
            setIsSeeking(true)
            mediaController.seekBack()
            updateProgress()
            setIsSeeking(false)
        }
        binding.buffering.setOnClickListener { mediaController.pause() }
        binding.playPause.pauseOnClickListener = View.OnClickListener { mediaController.pause() }
        binding.playPause.playOnClickListener = View.OnClickListener { mediaController.play() }
        onDismiss = Runnable {
            mediaController.stop()
            disconnectFromService(animate = true)
        }
    }

    private fun show() {
        // The hint animation plays only on the first show ever, tracked in the preferences.
        if (!App.getAudioPreferences().hasShownMiniPlayer()) {
            App.getAudioPreferences().setHasShownMiniPlayer(true)
            onFirstShow()
        }
        if (!isVisible) {
            // Resets translationY because an animated hide leaves the root shifted down by its own
            // height.
            binding.root.translationY = 0f
            binding.root.visibility = View.VISIBLE
        }
        if (!progressCheckerRunning) {
            progressChecker.run()
            progressCheckerRunning = true
        }
    }

    // Expands once and then returns to the start state, hinting at the swipe to dismiss.
    private fun onFirstShow() {
        // The guard keeps the return to start to a single run, even if the completion runnable is
        // invoked again.
        binding.root.transitionToEnd(object: Runnable {
            var fired = false
            override fun run() {
                if( !fired) {
                    fired = true
                    binding.root.transitionToStart()
                }
            }})
    }

    /**
     * Does nothing when the bar is not visible; an animated hide slides the bar down before
     * setting it to GONE.
     */
    private fun hide(animate: Boolean) {
        if (isVisible) {
            if (animate) {
                collapse(Runnable { binding.root.visibility = GONE })
            } else {
                binding.root.visibility = GONE
            }
        }
    }

    private fun collapse(completion: Runnable) {
        // Slides from the current offset to the view's own height, so a 120 px bar moves 120 px
        // down, out of its own bounds.
        val animator = ObjectAnimator.ofFloat(binding.root, "translationY",
            binding.root.height.toFloat()
        )
        animator.duration = 200
        AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                // The completion runs only from onAnimationEnd.
                override fun onAnimationEnd(animation: Animator) {
                    completion.run()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            play(animator)
            start()
        }
    }

    private fun setIsSeeking(isSeeking: Boolean) {
        // Starting a seek cancels any pending window end, so rapid skips stretch the window until
        // 500 ms after the last one.
        if (isSeeking) {
            setSeekHandler.removeCallbacksAndMessages(null)
            canShowBuffer = false
        } else {
            // After 500 ms, applies any deferred buffering view and allows buffering to show
            // again.
            setSeekHandler.postDelayed(500) {
                pendingInterfaceUpdate?.run()
                pendingInterfaceUpdate = null
                canShowBuffer = true
            }
        }
    }

    private fun updateProgress() {
        // Skips the update when the duration is unknown or zero, which also avoids dividing by
        // zero.
        if (serviceConnection.getCurrentDuration()?.let { it > 0 } == true &&
            serviceConnection.getCurrentPosition() != null
        ) {
            // A percentage: position 45000 and duration 180000 give 4500000 / 180000 = 25.
            val progress = (100 * serviceConnection.getCurrentPosition()!!) / serviceConnection.getCurrentDuration()!!
            binding.progress.setProgress(progress.toInt(), true)
        }
    }

    private fun showPauseButton() {
        // The play/pause view shows its pause icon while playing, and buffering is hidden.
        binding.playPause.isPlaying = true
        binding.playPause.visibility = VISIBLE
        binding.buffering.visibility = GONE
    }

    private fun showPlayButton() {
        // Shown for idle, ended and paused-while-ready states.
        binding.playPause.isPlaying = false
        binding.playPause.visibility = VISIBLE
        binding.buffering.visibility = GONE
    }

    private fun showBuffering() {
        // Replaces the play/pause control with the buffering view, whose click pauses playback.
        binding.playPause.visibility = GONE
        binding.buffering.visibility = VISIBLE
    }

}
