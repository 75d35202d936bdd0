/*
 * Decides which onboarding step the app should show next and exposes it as LiveData. The
 * companion's state getter checks, in fixed priority, help screens, analytics provider consent,
 * basic analytics consent and required login, and saves completion once none of them applies. The
 * provider-consent flag is kept only in memory, so it resets with the process. setComplete records
 * a finished step and runs the check again, and auth changes trigger the same recheck while the
 * model is alive.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App

class OnboardingFlowViewModel : ViewModel() {
    enum class State {
        RequiredAuth,
        Onboarding,
        AnalyticsProviderConsent,
        AnalyticsConsent,
        Complete,
    }

    companion object {
        val state: State
            get() = UserDefaults().run {
                // Help screens show only if they exist and have not been marked shown, and either
                // this is the first open or an earlier run never reached Complete.
                if (App.getConfig().helpScreens.isNotEmpty() &&
                    !boolForKey(HAS_SHOWN_ONBOARDING) &&
                    (App.INSTANCE.isFirstOpen || !boolForKey(ONBOARDING_COMPLETED))
                ) {
                    return State.Onboarding
                }
                if (App.INSTANCE.consentProvider != null && !hasRequestedAnalyticsProviderConsent) {
                    return State.AnalyticsProviderConsent
                }
                if (App.getAnalytics().isBasicConsentEnabled && !boolForKey(HAS_SHOWN_ANALYTICS_CONSENT_SCREEN)) {
                    return State.AnalyticsConsent
                }
                if (App.getAuth().requiresLogin()) {
                    return State.RequiredAuth
                }
                // Once completion is saved, a later launch that is not a first open skips the help
                // screens even if they were never marked shown.
                setBool(true, ONBOARDING_COMPLETED)
                synchronize()
                State.Complete
            }
        const val HAS_SHOWN_ONBOARDING = "BoltShownOnboarding"
        const val HAS_SHOWN_ANALYTICS_CONSENT_SCREEN = "HAS_SHOWN_TRACKING_SCREEN"
        const val ONBOARDING_COMPLETED = "BoltOnboardingCompleted"
        var hasRequestedAnalyticsProviderConsent = false
    }

    private val _state = MutableLiveData<State>(State.Complete)
    val state: LiveData<State>
        get() = _state

    private var listeningForAuthChanges = false
    init {
        _state.value = Companion.state
        if (App.getAuth().hasRequiredAuthConfigured()) {
            listeningForAuthChanges = true
            // The listener is keyed by this hash code so that onCleared can remove the same one.
            App.getAuth().addOnAuthChanged(this.hashCode()) {
                revalidateState()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        if (listeningForAuthChanges) {
            App.getAuth().removeOnAuthChanged(this.hashCode())
        }
    }

    fun setComplete(state: State) {
        when (state) {
            State.Onboarding -> UserDefaults().apply {
                setBool(true, HAS_SHOWN_ONBOARDING)
                synchronize()
            }
            State.AnalyticsProviderConsent -> {
                hasRequestedAnalyticsProviderConsent = true
            }
            State.AnalyticsConsent -> {
                UserDefaults().apply {
                    setBool(true, HAS_SHOWN_ANALYTICS_CONSENT_SCREEN)
                    synchronize()
                }
            }
            State.RequiredAuth, State.Complete -> {
                // nothing to mark completed
            }
        }
        revalidateState()
    }

    private fun revalidateState() {
        val currentState = Companion.state
        // Skipping equal values stops observers from being notified again when completing a step
        // leaves the state unchanged.
        if (currentState != _state.value) {
            _state.value = currentState
        }
    }
}
