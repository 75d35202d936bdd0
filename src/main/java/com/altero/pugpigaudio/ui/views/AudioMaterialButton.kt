/*
 * Gives a Material text button the same fade as AudioImageButton: each setEnabled call sets
 * opacity to full when enabled or to 0.4 when disabled.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * Text button of the audio player controls (the playback speed); it fades while disabled like
 * [AudioImageButton].
 */
class AudioMaterialButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.4f
    }
}
