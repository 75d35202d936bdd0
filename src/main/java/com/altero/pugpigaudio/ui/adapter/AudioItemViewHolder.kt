/*
 * Binds one MediaItem into an audio track row, filling in the title, artwork, duration and
 * subtitle, then applies queue or history styling based on the holder's view type. onBind stores
 * the item before anything else, because the click handler, the download-button listeners and the
 * asynchronous download-state callback all read that stored field rather than an argument. Queue
 * rows tint their icons and ask AudioDownloadManager for the item's download state, then show one
 * of three icon states. History rows hide the download icons and the drag handle. Each row also
 * gets a spoken description built from its text fields and a localised state label.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.util.LruCache
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.offline.Download
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

/**
 * RecyclerView ViewHolder for MediaItems.
 */


class AudioItemViewHolder(private val binding: ViewAudioItemBinding,
                     private val onClickMediaItem: (mediaItem: MediaItem) -> Unit) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

    init {

        // The whole row is clickable. onClick forwards whichever item was bound last, and does
        // nothing before the first onBind.
        itemView.setOnClickListener(this)

        (binding.downloading.drawable as AnimationDrawable).apply {
            // The drawable needs the ImageView as its callback to redraw frames. It is started
            // once per holder, so the downloading icon keeps animating whenever it becomes
            // visible, across rebinds.
            callback = binding.downloading
            setVisible(true, true)
            start()
        }
    }

    /**
     * Null until the first onBind and replaced on every rebind. onBindQueue compares against this
     * field to discard results meant for an earlier item.
     */
    private var mediaItem: MediaItem? = null

    override fun onClick(view: View) {
        mediaItem?.let { onClickMediaItem(it) }
    }

    fun onBind(mediaItem: MediaItem, bitmapCache: LruCache<String, Bitmap>) {
        // This must be assigned before the helpers below run, because they read the field and not
        // the parameter.
        this.mediaItem = mediaItem
        onBindViewHolder(bitmapCache)
        // Any other view type gets only the shared binding, and its download icons and handle stay
        // as they were.
        when (itemViewType){
            AudioQueueAdapter.VIEW_TYPE_HISTORY ->{
                onBindHistory()
            }
            AudioQueueAdapter.VIEW_TYPE_QUEUE ->{
                onBindQueue()
            }
        }
    }

    /**
     * The three icon methods keep downloadFrame visible whenever either icon is shown, and never
     * show download and downloading together.
     */
    fun showDownloadingIcon() {
        binding.apply {
            downloadFrame.isVisible = true
            download.isVisible = false
            downloading.isVisible = true
        }
    }

    fun showDownloadIcon() {
        binding.apply {
            downloadFrame.isVisible = true
            download.isVisible = true
            downloading.isVisible = false
        }
    }

    fun hideDownloadIcons() {
        binding.apply {
            downloadFrame.isVisible = false
            download.isVisible = false
            downloading.isVisible = false
        }
    }

    private fun onBindViewHolder(bitmapCache: LruCache<String, Bitmap>) {

        binding.apply {
            theme = App.getTheme()

            title.text = mediaItem?.title

            // load image
            mediaItem?.artworkUri?.toString().orEmpty().also {
                // A missing artwork URI becomes an empty string through orEmpty, which selects the
                // fallback. That fallback is the theme's default cell image, or the bundled
                // audio_waves drawable when the theme provides none.
                if (it.isNotEmpty()) {
                    AudioBitmapUtils.applyBitmapToImageView(
                        it,
                        image,
                        lruCache = bitmapCache,
                        onCompletion = null)
                } else {
                    image.setImageDrawable(
                        App.getTheme().audioplayer_tracklist_cell_default_image
                            ?: ResourcesCompat.getDrawable(
                                image.context.resources,
                                R.drawable.audio_waves,
                                image.context.theme
                            )
                    )
                }
            }

            // The duration is passed as seconds. A null duration hides the label with GONE, so it
            // takes up no space.
            mediaItem?.duration.also { duration ->
                if (duration != null) {
                    binding.duration.text = TimeUtils.getReadableAbbreviatedTime(duration, TimeUnit.SECONDS)
                    binding.duration.visibility = View.VISIBLE
                } else {
                    binding.duration.visibility = View.GONE
                }
            }

            mediaItem?.subtitle.also { subtitle ->
                if (!subtitle.isNullOrEmpty()) {
                    binding.subtitle.text = subtitle
                    binding.subtitle.visibility = View.VISIBLE
                } else {
                    binding.subtitle.visibility = View.GONE
                }
            }

            // The separator sits between duration and subtitle, so it shows only when both are
            // visible. For example, an item lasting 90 seconds with an empty subtitle hides it.
            // This must run after both visibility assignments above.
            binding.separator.visibility =
                if (binding.duration.visibility == View.VISIBLE && binding.subtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }
    }

    private fun onBindQueue() {
        val theme = App.getTheme()

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_up_next)

        binding.apply {
            download.apply {
                contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    theme.audioplayer_tracklist_cell_downloadbutton_tintcolor,
                    BlendModeCompat.SRC_ATOP
                )
            }
            downloading.apply {
                contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_downloading_icon)
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    theme.audioplayer_tracklist_cell_downloadbutton_tintcolor,
                    BlendModeCompat.SRC_ATOP
                )
            }
            handle.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_cell_dragbutton_tintcolor,
                BlendModeCompat.SRC_ATOP
            )

            // Both listeners read the mediaItem field at click time, so a recycled holder acts on
            // its current item.
            download.setOnClickListener {
                AudioDownloadManager.download(mediaItem)
            }
            downloading.setOnClickListener {
                mediaItem?.let { AudioDownloadManager.remove(it) }
            }
        }

        mediaItem?.also { mediaItem ->

            val mediaIdToCheck = mediaItem.mediaId
            // The state may arrive after this holder has been rebound to another item. Comparing
            // the captured mediaId with the current one drops such stale results.
            AudioDownloadManager.stateForMediaItem(mediaItem) { state ->

                // If we're still dealing with the same cell value
                if (mediaIdToCheck == this@AudioItemViewHolder.mediaItem?.mediaId) {
                    when (state) {
                        // A queued item counts as downloading, and a completed download hides both
                        // icons. Every other state brings back the download button.
                        Download.STATE_DOWNLOADING, Download.STATE_QUEUED -> showDownloadingIcon()
                        Download.STATE_COMPLETED -> hideDownloadIcons()
                        else -> showDownloadIcon()
                    }
                }
            }
        }

    }

    private fun onBindHistory() {
        hideDownloadIcons()

        // The handle and its spacing are removed for history rows, since only queue rows show a
        // drag handle.
        binding.handleSpace.visibility = View.GONE
        binding.handle.visibility = View.GONE

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_history)
    }

    /**
     * Builds "title, duration, subtitle, state". The duration and subtitle parts each vanish along
     * with their leading comma when absent, so an item with no duration and no subtitle yields
     * "title, state".
     */
    private fun contentDescription(stringResourceId: Int): String {

        val duration = mediaItem?.duration
        val title = mediaItem?.title
        val durationDescription = when {
            duration != null -> ", ${TimeUtils.getReadableLongTime(duration, TimeUnit.SECONDS)}"
            else -> ""
        }
        val subtitle = mediaItem?.subtitle
        val byline = when {
            !subtitle.isNullOrEmpty() -> ", ${mediaItem?.subtitle}"
            else -> ""
        }
        var state = StringUtils.getLocalisableString(stringResourceId)

        return "$title$durationDescription$byline, $state"
    }

}
