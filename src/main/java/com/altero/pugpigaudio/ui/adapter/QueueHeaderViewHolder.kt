/*
 * Renders the "up next" header above the audio queue. It totals the item durations into a visible
 * subtitle and a spoken description, themes the title, buttons and icons, and wires up the offline
 * download toggle and the clear-all button. The toggle flips a flag stored in AudioPlayerCache and
 * redraws the icons from that flag. It then uses the now-visible check icon to decide whether to
 * download every queued item or stop active downloads, and reports the outcome to analytics and
 * the EventListener. Clear-all works only while the queue has items.
 */
package com.altero.pugpigaudio.ui.adapter

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

/**
 * RecyclerView ViewHolder for the queue header.
 */


class QueueHeaderViewHolder(private val eventListener: EventListener, val binding: ViewAudioHeaderQueueBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Implemented by the header's owner. onDownloadToggled fires only after the flag, the icons
     * and the downloads have already been updated.
     */
    interface EventListener {
        fun onClearQueueSelected()
        fun onDownloadToggled(checked: Boolean)
    }

    fun onBind(mediaItems: ArrayList<MediaItem>) {
        val theme = App.getTheme()

        // Only positive durations are added, and null or non-positive ones contribute nothing. For
        // example, items with 120, null and -1 seconds total 120 seconds.
        var totalDuration = 0L
        mediaItems.forEach {
            it.duration?.let { duration ->
                if (duration > 0L) {
                    totalDuration += duration
                }
            }
        }
        itemView.apply {
            setBackgroundColor(theme.audioplayer_tracklist_header_backgroundcolor)
            // The spoken form uses the long time format, while the visible subtitle below uses the
            // abbreviated one. With an empty queue the subtitle part is empty, so the description
            // ends in ", ".
            contentDescription =
                StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_up_next) + ", " + getQueuedHeaderSubtitle(
                    mediaItems.size,
                    TimeUtils.getReadableLongTime(
                        totalDuration,
                        TimeUnit.SECONDS
                    )
                )
        }
        binding.apply {
            separator.setBackgroundColor(theme.audioplayer_headerview_separatorcolor)

            title.apply {
                setTextColor(theme.audioplayer_tracklist_header_title_textcolor)
                typeface = theme.audioplayer_tracklist_header_title_font
                text = theme.audioplayer_tracklist_header_title_fontstyle
                    .transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
                // The font style both transforms the title string and applies its own styling to
                // the TextView, with 12 passed as an argument.
                theme.audioplayer_tracklist_header_title_fontstyle
                    .apply(this, 12)
            }

            subtitle.apply {
                setTextColor(theme.audioplayer_tracklist_header_subtitle_textcolor)
                typeface = theme.audioplayer_tracklist_header_subtitle_font
                text = theme.audioplayer_tracklist_header_title_fontstyle
                    .transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_tracklist_header_subtitle_fontsize)
            }

            clearAllButton.apply {
                text = StringUtils.getLocalisableString(R.string.audioplayer_clear_all_label)
                contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_clear_all_button)
                setTextColor(theme.audioplayer_headerview_controls_clearallbutton_textcolor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_headerview_controls_clearallbutton_fontsize)
                typeface = theme.audioplayer_headerview_controls_clearallbutton_font
            }

            downloadIcon.apply {
                contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton)
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    theme.audioplayer_tracklist_header_downloadbutton_tintcolor,
                    BlendModeCompat.SRC_ATOP
                )
            }
            theme.audioplayer_tracklist_header_downloadbutton_image?.also {
                downloadIcon.setImageDrawable(it)
            }
            checkIcon.apply {
                contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton_on)
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    theme.audioplayer_tracklist_header_downloadbutton_ontintcolor,
                    BlendModeCompat.SRC_ATOP
                )
            }
            theme.audioplayer_tracklist_header_downloadbutton_onimage?.also {
                checkIcon.setImageDrawable(it)
            }

            subtitle.apply {
                // This replaces the text assigned earlier in this block. The result is empty only
                // for an empty queue, which triggers the INVISIBLE branch below.
                text = getQueuedHeaderSubtitle(mediaItems.size, TimeUtils.getReadableAbbreviatedTime(totalDuration, TimeUnit.SECONDS))

                // Hide the subtitle if there is none, keeping its space
                visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            // Drawing the icons from the stored flag on every bind makes the toggle reflect the
            // persisted setting before any click.
            updateDownloadButton()

            // The listener is replaced on each bind and captures that bind's mediaItems, so a
            // click acts on the list from the latest onBind.
            binding.downloadToggle.setOnClickListener {
                AudioPlayerCache.writeAvailableOffline(AudioPlayerCache.getAvailableOfflineEnabled().not())
                updateDownloadButton()

                // This is read after updateDownloadButton, so it equals the flag just written:
                // true means offline was switched on.
                val downloadButtonChecked = checkIcon.isVisible
                App.getAnalytics().trackAudioOfflineToggle(downloadButtonChecked)

                if (downloadButtonChecked) {
                    // Switching offline on requests a download for every queued item. Switching it
                    // off stops only active downloads and leaves completed ones in place.
                    mediaItems.forEach { AudioDownloadManager.download(it) }
                } else {
                    AudioDownloadManager.stopActiveDownloads()
                }

                eventListener.onDownloadToggled(downloadButtonChecked)
            }

            // With an empty queue the button is disabled and its listener cleared, so
            // onClearQueueSelected cannot fire for a queue with nothing to clear.
            if (mediaItems.isNotEmpty()) {
                clearAllButton.apply {
                    isEnabled = true
                    setOnClickListener {
                        eventListener.onClearQueueSelected()
                    }
                }
            } else {
                clearAllButton.apply {
                    isEnabled = false
                    setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Returns an empty string when size is below 1. Otherwise it fills the localised format with a
     * pluralised track count and the already formatted duration string.
     */
    private fun getQueuedHeaderSubtitle(size: Int, totalDuration: String): String {
        return if (size < 1) {
            ""
        } else String.format(
            StringUtils.getLocalisableString(R.string.audioplayer_header_subtitle_up_next),
            StringUtils.getLocalisableQuantityString(R.string.audioplayer_number_of_tracks, size),
            totalDuration
        )
    }

    /**
     * The icons are derived only from the stored flag, so exactly one of the download and check
     * icons is visible.
     */
    private fun updateDownloadButton() {
        val downloadEnabled = AudioPlayerCache.getAvailableOfflineEnabled()

        binding.apply {
            downloadIcon.isVisible = downloadEnabled.not()
            checkIcon.isVisible = downloadEnabled
        }
    }

    /**
     * The two getters expose the toggle and clear-all button to callers, for example for focus or
     * accessibility handling.
     */
    fun getDownloadToggle(): FrameLayout {
        return binding.downloadToggle
    }

    fun getClearButton(): Button {
        return binding.clearAllButton
    }

}
