/*
 * Builds a MultiStackNavController over the tab frame and bottom bar from the configured tabs,
 * then sends the launch and later intents through handleDeepLink and each onboarding state through
 * showOnboardingStep. Every navigation, whether from a link, a caller of navigate or an onboarding
 * step, goes through that one controller, which also gets the activity's post-resume and
 * save-state calls. On creation the controller is set up and its fragment transactions run before
 * the launch link is handled, and the onboarding observer is attached last.
 */
package com.altero.pugpigbolt.ui.tabs

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDirections
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.altero.pugpig.net.auth.PugpigAuthorisation
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.navigation.handleBoltDeepLink
import com.altero.pugpigbolt.ui.BaseActivity
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel.State

/**
 * The app's main screen: one back stack per bottom-bar tab (see [MultiStackNavController]), the mini
 * audio player, the links it is started or handed with, and the first-use steps of
 * [OnboardingFlowViewModel] shown over the tabs in turn.
 */
class TabContainerActivity : BaseActivity() {

    /**
     * Readable from outside but set only here; it is null until onCreate builds it, and the
     * null-safe calls below do nothing before then.
     */
    var multiStackNavController: MultiStackNavController? = null
        private set

    private lateinit var onboardingFlowViewModel: OnboardingFlowViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_container)

        // Built from the configured tabs, the frame that hosts each tab's screens and the bottom
        // bar that switches between them.
        val controller = MultiStackNavController(
            this,
            null,
            App.getConfig().tabs,
            findViewById<FrameLayout>(R.id.tab_container),
            findViewById<BottomNavigationView>(R.id.bottom_navigation),
        )
        multiStackNavController = controller
        controller.onCreate()
        // The first tab's NavController must exist before the launch link navigates in it.
        supportFragmentManager.executePendingTransactions()

        // A recreated activity keeps its screens, so only a fresh one handles its link.
        if (savedInstanceState == null) {
            handleDeepLink(intent)
        }

        // Attached after the launch link is handled, so that link navigates first and the observer
        // then receives each state the view model publishes while the activity is active.
        onboardingFlowViewModel = ViewModelProvider(this)[OnboardingFlowViewModel::class.java]
        onboardingFlowViewModel.state.observe(this) { showOnboardingStep(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() in step with the link just handled, so
        // later reads do not see the launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onPostResume() {
        super.onPostResume()
        multiStackNavController?.onPostResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Called before the superclass, so the controller's state is recorded before the fragment
        // state is written into outState.
        multiStackNavController?.onSaveInstanceState()
        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing while the controller is null.
     */
    fun navigate(directions: NavDirections) {
        multiStackNavController?.navigate(directions)
    }

    /**
     * Web sign-in redirects go back to the sign-in flow; every other link is routed inside the app.
     */
    fun handleDeepLink(intent: Intent?): Boolean {
        val uri = intent?.data
        // A link the auth layer takes as its web sign-in redirect is consumed there and counts as
        // handled, so it is never routed.
        if (uri != null && App.getAuth().consumedWebAuthRedirectUrl(this, uri)) {
            return true
        }
        // False when there is no controller or the link is not routed, so the caller can tell it
        // went unhandled.
        return multiStackNavController?.handleBoltDeepLink(intent) ?: false
    }

    /**
     * Shows the screen of the first unmet first-use step; the screen marks its step complete, which
     * moves the state on to the next one.
     */
    private fun showOnboardingStep(state: State) {
        // Pairs each state with the screen id to check and the action to take; RequiredAuth has no
        // id, so its login action is taken whenever it is non-null.
        val (destinationId, directions: NavDirections?) = when (state) {
            State.Onboarding -> R.id.onboarding_fragment to NavGraphDirections.actionGlobalOnboarding()
            State.AnalyticsProviderConsent -> R.id.consent_wall_fragment to NavGraphDirections.actionGlobalConsentWall()
            State.AnalyticsConsent -> R.id.analytics_consent_fragment to NavGraphDirections.actionGlobalAnalyticsConsent()
            State.RequiredAuth -> null to App.getAuth().getLoginNavDirections(PugpigAuthorisation.AuthSessionType.requiredAuth)
            // Complete ends the method without navigating.
            State.Complete -> return
        }
        // A screen restored with the activity is already showing its step.
        val current = multiStackNavController?.getCurrentDestination()?.id
        // Example: in state AnalyticsConsent with analytics_consent_fragment current, current
        // equals destinationId and nothing is pushed; on any other screen the consent action is
        // navigated to.
        if (directions != null && (destinationId == null || current != destinationId)) {
            navigate(directions)
        }
    }
}
