/*
 * Shows a bottom sheet of actions for one audio item, whose JSON comes in the navigation
 * arguments. onCreateView parses that payload into a media item, fills the header from it and
 * wires each button. Queue buttons pass the item to AudioServiceConnection, and the other buttons
 * open links, share or go to the player; every action pops the sheet off the back stack.
 * onViewCreated tints the sheet's container, and onStart expands the sheet.
 */
package com.altero.pugpigaudio.ui.fragment

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.findNavController

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.domain.userDefinedUrl
import com.altero.pugpigaudio.domain.initMediaItem
import com.altero.pugpigaudio.domain.shareMediaItem
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBinding
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.StringUtils

import java.util.concurrent.TimeUnit

class AudioActionsFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentAudioActionsBinding>(
            inflater,
            R.layout.fragment_audio_actions, container, false
        )

        // On recreation, merge the saved instance state into the navigation arguments before reading them.
        val args = arguments ?: Bundle()
        // Bundle.putAll replaces existing keys, so a key present in both bundles takes its value
        // from the saved state.
        if (savedInstanceState != null) args.putAll(savedInstanceState)
        val navArgs = AudioActionsFragmentArgs.fromBundle(args)

        val json = JSONUtils.parse(navArgs.payload)!!
        // The header text and every action below read from this item.
        val item = initMediaItem(json)
        binding.apply {
            theme = App.getTheme()
            playNow.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_now)
            playNext.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_next)
            addToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_add_article_to_queue)
            goToParent.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)
            goToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_queue)
            share.text = StringUtils.getLocalisableString(R.string.audioplayer_share_url)

            headerContainer.visibility = View.VISIBLE
            headerTitle.text = item.title
            headerSubtitle.text = item.subtitle
            // A missing duration becomes 0, and TimeUtils returns an empty string for 0, so the
            // header shows no time. For example, 3725 seconds formats as 1 hour 2 minutes, with no
            // seconds.
            headerDuration.text = TimeUtils.getReadableAbbreviatedTime(item.duration ?: 0, TimeUnit.SECONDS)
            headerDuration.contentDescription = TimeUtils.getReadableLongTime(item.duration ?: 0, TimeUnit.SECONDS)

            // The parent and share buttons are made visible only when userDefinedUrl is non-null
            // and non-empty. Otherwise they keep the visibility set in the layout.
            item.userDefinedUrl?.let { parentUrl ->
                if (parentUrl.isEmpty()) return@let
                goToParent.visibility = View.VISIBLE
                goToParent.setOnClickListener {
                    // The sheet is popped first, and the deep link is then handled with the same
                    // URL, parsed as a Uri.
                    findNavController().popBackStack()
                    App.handleDeepLink(context, Uri.parse(item.userDefinedUrl))
                }

                // Having a parent link is not enough for sharing; AudioUriUtils must also accept
                // the URL as shareable.
                if (AudioUriUtils.isShareable(item.userDefinedUrl)) {
                    share.visibility = View.VISIBLE
                    share.setOnClickListener {
                        context?.let { item.shareMediaItem(it) }
                        findNavController().popBackStack()
                    }
                }
            }

            // This context is captured once while the fragment is attached, and the three queue
            // listeners below use it. The share listener reads the nullable context at click time
            // instead.
            val context = requireContext()
            playNow.setOnClickListener {
                // The three queue buttons differ only in the two boolean flags: true/true here,
                // true/false for play next and false/false for add to queue.
                AudioServiceConnection.addMediaItem(context, item, true, true)
                findNavController().popBackStack()
            }

            playNext.setOnClickListener {
                AudioServiceConnection.addMediaItem(context, item, true, false)
                findNavController().popBackStack()
            }

            addToQueue.setOnClickListener {
                AudioServiceConnection.addMediaItem(context, item, false, false)
                findNavController().popBackStack()
            }

            goToQueue.setOnClickListener {
                findNavController().popBackStack()
                // The back stack is popped before navigating, so going back from the player does
                // not return to this sheet.
                findNavController().navigate(NavGraphDirections.actionGlobalAudioPlayer())
            }
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parent is cast to FrameLayout, which is the container that the bottom sheet dialog
        // wraps this view in. The actions background colour is applied to it as a tint.
        super.onViewCreated(view, savedInstanceState)
        (view.parent as FrameLayout).backgroundTintList =
            ColorStateList.valueOf(App.getTheme().audioplayer_actions_backgroundcolor)
    }

    override fun onStart() {
        // The guard skips the step when no view exists. Otherwise the sheet opens fully expanded,
        // so every action is visible without dragging.
        super.onStart()
        (view as ViewGroup?)?.let { root ->
            val behaviour = BottomSheetBehavior.from(root.parent as View)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
