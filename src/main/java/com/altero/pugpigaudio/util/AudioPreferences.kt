/*
 * Keeps two flags in a private SharedPreferences file named "AudioPreferences"; each is read with
 * a default and written with apply. The mini player flag defaults to shown, and the hint flag
 * defaults to not yet shown.
 */
package com.altero.pugpigaudio.util

import android.content.Context

/**
 * The audio player's stored user choices: whether the mini player is shown, and whether its
 * first-show hint has played.
 */
class AudioPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("AudioPreferences", Context.MODE_PRIVATE)

    /**
     * True until the user dismisses the mini player; queueing new audio sets it again.
     */
    fun showMiniPlayer() = preferences.getBoolean(SHOW_MINI_PLAYER, true)

    /**
     * apply writes to disk in the background, but a read made right after it already sees the new
     * value in memory.
     */
    fun setShowMiniPlayer(show: Boolean) = preferences.edit().putBoolean(SHOW_MINI_PLAYER, show).apply()

    fun hasShownMiniPlayer() = preferences.getBoolean(HAS_SHOWN_MINI_PLAYER, false)

    fun setHasShownMiniPlayer(shown: Boolean) = preferences.edit().putBoolean(HAS_SHOWN_MINI_PLAYER, shown).apply()

    companion object {
        private const val SHOW_MINI_PLAYER = "showMiniPlayer"
        private const val HAS_SHOWN_MINI_PLAYER = "hasShownMiniPlayer"
    }
}
