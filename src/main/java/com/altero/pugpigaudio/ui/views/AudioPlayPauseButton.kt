/*
 * An image button that shows a play or pause icon, tint and spoken description, chosen by
 * isPlaying. Each click goes to the play or pause listener, depending on the current state.
 * Assigning isPlaying redraws the button. setPlayIcon and setPauseIcon do not redraw, so set the
 * icons before the next isPlaying assignment.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources

import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

class AudioPlayPauseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AudioImageButton(context, attrs, defStyleAttr) {

    private var playDrawable = AppCompatResources.getDrawable(context, R.drawable.play_circle)
    private var pauseDrawable = AppCompatResources.getDrawable(context, R.drawable.pause_circle)
    /**
     * Both tints stay 0 until the matching set-icon call; updateButtonState applies them as the
     * image tint list.
     */
    private var playTintColor = 0
    private var pauseTintColor = 0
    private val contentDescriptionPlay =
        StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
    private val contentDescriptionPause =
        StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)

    var playOnClickListener: View.OnClickListener? = null
    var pauseOnClickListener: View.OnClickListener? = null
    /**
     * Every assignment redraws the button, even when the value does not change.
     */
    var isPlaying = false
        set(value) {
            field = value
            updateButtonState()
        }

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = null

        setOnClickListener {
            if (isPlaying) {
                // When playing and no pause listener is set, the click does nothing.
                pauseOnClickListener?.onClick(it) ?: return@setOnClickListener
            } else {
                playOnClickListener?.onClick(it)
            }
        }

        // The property's initial false does not run its setter, so this call shows the play icon
        // and description at creation.
        updateButtonState()
    }

    /**
     * The tint goes on the drawable itself and is also stored for the image tint list. The icon
     * shows only after the next isPlaying assignment.
     */
    fun setPlayIcon(drawable: Drawable, tintColor: Int) {
        drawable.setTint(tintColor)
        playTintColor = tintColor
        playDrawable = drawable
    }

    fun setPauseIcon(drawable: Drawable, tintColor: Int) {
        drawable.setTint(tintColor)
        pauseTintColor = tintColor
        pauseDrawable = drawable
    }

    private fun updateButtonState() {
        if (isPlaying) {
            setImageDrawable(pauseDrawable)
        } else {
            setImageDrawable(playDrawable)
        }

        contentDescription = if (isPlaying) {
            contentDescriptionPause
        } else {
            contentDescriptionPlay
        }

        setImageTintList(ColorStateList.valueOf(if (isPlaying) pauseTintColor else playTintColor))
    }
}
