/*
 * Every setEnabled call also sets opacity, to 0.4 when disabled and back to full when enabled, so
 * a control disabled from the player's commands looks disabled with no extra code.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Image button of the audio player controls; it fades while disabled, as the controls are
 * enabled from the player's available commands.
 */
open class AudioImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.4f
    }
}
