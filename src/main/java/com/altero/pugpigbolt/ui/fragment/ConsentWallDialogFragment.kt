/*
 * Shows a full-screen, undismissable dialog with a spinner while the consent provider refreshes
 * its consent info, then pops itself off the navigation stack. If the refresh succeeds and consent
 * is either not required or obtained, it loads the ad provider if needed and enables analytics.
 * When the fragment detaches, it marks the analytics-consent step complete on the activity-scoped
 * OnboardingFlowViewModel. That lets the onboarding flow move on whether or not consent was
 * granted.
 */
package com.altero.pugpigbolt.ui.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.net.consent.ConsentProvider
import com.altero.pugpigbolt.ui.BaseDialogFragment
import com.altero.pugpigbolt.util.ColourUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel

class ConsentWallDialogFragment : BaseDialogFragment() {
    private lateinit var onboardingFlowViewModel: OnboardingFlowViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
        // The view model is scoped to the activity, so the completion state set in onDetach
        // reaches whatever observes the onboarding flow in that activity.
        val viewModelStoreOwner = requireActivity() as ViewModelStoreOwner
        onboardingFlowViewModel = ViewModelProvider(viewModelStoreOwner).get(OnboardingFlowViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val consentColour = App.getTheme().analytics_consent_background_colour

        ThemeUtils.themeStatusBar(requireDialog().window, consentColour)

        val frameLayout = FrameLayout(requireContext())
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        frameLayout.setBackgroundColor(consentColour)

        val progressBar = ProgressBar(requireContext())
        // The spinner colour contrasts with the background: black on a light consent colour, white
        // on a dark one.
        progressBar.indeterminateTintList = if (ColourUtils.isLightColor(consentColour)) {
            ColorStateList.valueOf(Color.BLACK)
        } else {
            ColorStateList.valueOf(Color.WHITE)
        }
        progressBar.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        frameLayout.addView(progressBar)

        // When there is no activity, no request is sent, so nothing here pops the dialog.
        activity?.let {
            App.INSTANCE.consentProvider.requestConsentInfoUpdate(it) { success ->
                if (success) {
                    val consentStatus = App.INSTANCE.consentProvider.getConsentStatus()
                    if (consentStatus == ConsentProvider.Status.not_required ||
                            consentStatus == ConsentProvider.Status.obtained) {
                        App.INSTANCE.loadAdProviderIfNeeded()
                        App.getAnalytics().setEnabled(true)
                    }
                }
                // The callback can arrive after the fragment has been removed; checking isAdded
                // keeps it from navigating from a fragment that is no longer attached.
                if (isAdded) {
                    findNavController().popBackStack()
                }
            }
        }

        // Swallow the back key so the wall can't be dismissed
        requireDialog().setOnKeyListener { dialog, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }

        return frameLayout
    }

    override fun onDetach() {
        super.onDetach()
        // This runs on every detach, including the pop after a failed update, so the step is
        // marked complete even when consent was not obtained.
        onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.AnalyticsProviderConsent)
    }
}
