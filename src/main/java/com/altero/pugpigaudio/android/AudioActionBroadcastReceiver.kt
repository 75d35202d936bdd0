/*
 * Maps between Intent action strings and Action constants so in-app events travel as broadcasts;
 * the receiver must be registered with its intentFilter, and send() addresses this package.
 */
package com.altero.pugpigaudio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Receives the audio player's in-app broadcasts and hands each one on as an [Action].
 */
class AudioActionBroadcastReceiver(private val onAction: (Action) -> Unit) : BroadcastReceiver() {

    enum class Action {
        MediaItemsAdded;

        /**
         * The string ends with the constant's name, so renaming a constant changes its broadcast
         * action.
         */
        val intentAction = "com.altero.pugpigaudio.android.AudioActionBroadcastReceiver.$name"
    }

    val intentFilter = IntentFilter().apply { Action.entries.forEach { addAction(it.intentAction) } }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored.
        Action.entries.firstOrNull { it.intentAction == intent.action }?.let(onAction)
    }

    companion object {
        /**
         * Sent to this app only, as receivers are registered not exported.
         */
        fun send(context: Context, action: Action) {
            context.sendBroadcast(Intent(action.intentAction).setPackage(context.packageName))
        }
    }
}
