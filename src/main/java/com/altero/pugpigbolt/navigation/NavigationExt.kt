/*
 * Routes an Intent's URI either to a destination in the app's multi-stack navigation or to an
 * external launch. handleBoltDeepLink reads the deep link source from the intent and passes it to
 * handleDeepLinkInternal. That function tries, in order: a forced custom tab, the analytics
 * handler, the consent provider, and rewriting a proxy URL back to its source URL. It then sorts
 * the URI by path into external links, app-open pages, tabs, editions, commands and content. A
 * branch produces NavDirections, which are navigated, or a launch Intent, which is started on the
 * controller's activity, and true means the link was consumed. canNavigate and isCommandDeepLink
 * are separate checks, and isCommandDeepLink applies the same proxy rewriting as the handler.
 */
package com.altero.pugpigbolt.navigation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler
import com.altero.pugpigbolt.net.noxy.WebServer
import com.altero.pugpigbolt.ui.BaseActivity
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragmentDirections
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.LogFragment
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.tabs.MultiStackNavController
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.UriUtils

/**
 * Boolean extra read only for "/d/id-" links and passed to
 * FeedTimelineFragment.directionForFeedId; when absent it is false.
 */
const val EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL"
/**
 * Parcelable App.DeepLinkSource extra; when it is missing, the handler uses a source named
 * "DeepLink".
 */
const val EXTRA_DEEP_LINK_SOURCE = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE"

/**
 * Only checks and never navigates: true when the action id is known either to the current
 * destination or to the root graph. With no current destination, only the graph is consulted.
 */
fun NavController.canNavigate(navDirections: NavDirections): Boolean {
    // Based on the current node, check if we can navigate to the desired action.  If this
    // fails, then check the root graph
    val currentAction = currentDestination?.getAction(navDirections.actionId)
    val globalAction = graph.getAction(navDirections.actionId)

    return (currentAction != null || globalAction != null)
}

/**
 * Example: for command "search", a URI whose path is exactly "/c/search" and which the config
 * opens internally returns true. "/c/search/" does not, because the comparison is an exact string
 * match.
 */
fun Uri.isCommandDeepLink(command: String): Boolean {
    var uri = this
    val urlWriter = App.getURLWriter()

    if (WebServer.isProxyUrl(uri) && urlWriter != null) {
        uri = Uri.parse(urlWriter.sourceURL(uri.toString()))
    }
    return App.getConfig().shouldOpenInternally(uri) && uri.path == "/c/$command"
}

/**
 * Entry point for deep link intents; returns true when the link was consumed.
 */
fun MultiStackNavController.handleBoltDeepLink(intent: Intent?): Boolean {
    val deepLinkSource: App.DeepLinkSource = (intent?.getParcelableExtra<App.DeepLinkSource?>(
        EXTRA_DEEP_LINK_SOURCE
    )) ?: App.DeepLinkSource("DeepLink")
    return handleDeepLinkInternal(intent, deepLinkSource)
}

/**
 * Recurses at most through the proxy rewrite step, after which the URI is no longer a proxy URL
 * for that branch.
 */
private fun MultiStackNavController.handleDeepLinkInternal(intent: Intent?, deepLinkSource: App.DeepLinkSource): Boolean {
    var navDirections: NavDirections? = null
    var launchIntent: Intent? = null
    val intentData = intent?.data
    // A null intent or an intent without data is not handled and nothing is logged.
    if (intent == null || intentData == null) {
        return false
    }
    // Any force_external parameter, even an empty one, opens a custom tab. getQueryParameter
    // throws UnsupportedOperationException on opaque URIs such as mailto:, so those skip this
    // step.
    try {
        if (intentData.getQueryParameter("force_external") != null) {
            UriUtils.launchCustomTabActivityUri(activity, intentData)
            return true
        }
    } catch (e: UnsupportedOperationException) {
    }
    // Analytics and then the consent provider get the URI before any routing, and either one can
    // consume it.
    if (App.getAnalytics().openUri(activity, intentData)) {
        return true
    }
    val consentProvider = App.INSTANCE.consentProvider
    if (consentProvider is DeeplinkHandler && consentProvider.openUri(activity, intentData)) {
        return true
    }
    val urlWriter = App.getURLWriter()
    // The intent's data is replaced with the remote source URL and the whole function runs again,
    // so the analytics and consent checks see the rewritten URI. The log still prints the original
    // local URI, captured before the change. If the source URL is empty, the proxy URI continues
    // unchanged.
    if (WebServer.isProxyUrl(intentData) && urlWriter != null) {
        val sourceURL = urlWriter.sourceURL(intentData.toString())
        if (!sourceURL.isNullOrEmpty()) {
            intent.data = Uri.parse(sourceURL)
            App.getLog().i("handling deeplink: rewrote local > remote %s", intentData)
            return handleDeepLinkInternal(intent, deepLinkSource)
        }
    }
    App.getLog().i("handling deeplink %s", intentData)

    // check for forced external url
    val isForcedExternalUrl = App.getConfig().isForcedExternalUrl("$intentData")
    val path = intentData.path ?: ""
    // Taken when the config forces the URL external or does not open it internally.
    if (isForcedExternalUrl || !App.getConfig().shouldOpenInternally(intentData)) {
        // A null scheme becomes the string "null" here, so it never matches "mailto".
        if ("mailto" =="${intentData.scheme}".lowercase()) {
            UriUtils.launchUri(activity, intentData, true)
            return true
        }
        val stringToCompare = intentData.toString().lowercase()
        // Compared case-insensitively. A match sets neither directions nor an intent, so the
        // function ends returning false.
        val noxyBaseUrl = App.getNoxyBaseUrl().lowercase()

        // If URL starts with Noxy Access base URL, skip opening externally
        if (stringToCompare.startsWith(noxyBaseUrl)) {
            // No-op ends flow
        } else {
            // A null intent means the link would open this app itself, so nothing is launched and
            // the function returns false.
            launchIntent = UriUtils.getLaunchUriIntent(intentData, isForcedExternalUrl, false)
            if (launchIntent != null) {
                // The analytics event is recorded here; the activity itself is started at the end
                // of the function.
                App.getAnalytics().trackExternalLinkOpened(intentData.toString(), deepLinkSource.name, deepLinkSource.story, null, null, null)
                App.getLog().i("opening deeplink externally %s", intentData)
            } else {
                App.getLog().i("opening deeplink externally aborted (self opening) %s", intentData)
            }
        }
    } else if (path == "" || path == "/" || path == "/index.html" || path == "/bolt_timeline.html" || path == "/bolt_storefront.html") {
        App.getLog().i("non-content app open deeplink %s", intentData)
    } else if (path == "/t" || path.startsWith("/t/") || path == "/following" || path.startsWith("/following/")) {
        // Tab
        val pathElements = Regex("/").split(path)
        // Trailing empty segments are dropped, but the leading one stays. Example:
        // "/t/news/latest/" splits to ["", "t", "news", "latest", ""] and becomes ["", "t",
        // "news", "latest"], so index 2 is the tab type "news" and index 3 is the view id
        // "latest".
        val pathSegments = pathElements.reversed().dropWhile { it.isEmpty() }.reversed()
        val pathArray = pathSegments.toTypedArray()
        val type = pathArray.getOrNull(2)
        // An unknown tab type logs "unrecognised" and falls through to return false.
        val tab = App.getConfig().tab(type)
        if (type != null && tab != null) {
            val subNavDirections = mutableListOf<NavDirections>()
            // Tab
            val isMenuTab = menuTabs.contains(tab)
            navDirections = when (tab.type) {
                BoltConfig.TabType.timeline, BoltConfig.TabType.following -> {
                    val pathId = pathArray.getOrNull(3)
                    // for change 'following' -> my.timeline. pass it through.
                    val viewId = if (tab.type == BoltConfig.TabType.timeline) pathId else pathId?.let { "my.$it" }
                    TimelineGroupFragment.direction(
                        tab,
                        viewId,
                        intentData.encodedFragment,
                        deepLinkSource.tabGroup,
                        deepLinkSource.filterGroup,
                        isMenuTab
                    )
                }
                BoltConfig.TabType.saved_timeline -> SavedTimelineFragment.direction(tab, isMenuTab)
                BoltConfig.TabType.storefront -> StorefrontGroupFragment.direction(tab, pathArray.getOrNull(3), isMenuTab)
                BoltConfig.TabType.settings -> {
                    // A settings category adds a second direction, queued to run after the
                    // settings tab itself.
                    val categoryId = pathArray.getOrNull(3)
                    if (categoryId != null) {
                        val subDirection = SettingsFragment.navDirection(tab, categoryId, intentData)
                        if (subDirection != null) {
                            subNavDirections += subDirection
                        }
                    }
                    SettingsFragment.direction(tab, isMenuTab)
                }
                BoltConfig.TabType.webview, BoltConfig.TabType.unmanaged_webview -> WebViewFragment.direction(tab, intentData, isMenuTab)
                else -> null
            }

            // handle deeplink
            navDirections?.let {
                // Non-menu tabs hide the nav bar and are navigated to; menu tabs are selected,
                // with the direction's arguments.
                if (!isMenuTab) {
                    setNavBarVisibility(false)
                    navigate(it)
                } else {
                    // menu tabs are selected rather than navigated to
                    selectTab(tab, true, it.arguments)
                }
                if (!subNavDirections.isNullOrEmpty()) {
                    // Posted to the main looper so the queued directions run after this call
                    // returns, once the tab navigation above has been issued.
                    Handler(Looper.getMainLooper()).post {
                        subNavDirections.forEach {
                            navigate(it)
                        }
                    }
                }
            }
            App.getLog().i("timeline group deeplink %s", intentData)
            // Returns true for any recognised tab, even when its type produced no direction.
            return true
        } else {
            App.getLog().i("unrecognised timeline group deeplink %s", intentData)
        }
    } else if (path.startsWith("/d/id-")) {
        // Edition by feed id
        val identifier = path.substringAfter("/d/id-")
        if (identifier.isNotEmpty()) {
            val retainCarousel = intent.getBooleanExtra(EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL, false)
            navDirections = FeedTimelineFragment.directionForFeedId(identifier, deepLinkSource.tabGroup, deepLinkSource.filterGroup, retainCarousel)
        }
    } else if (path.startsWith("/d/")) {
        // Dynamic edition
        val localId = path.substringAfter("/d/")
        if (localId.isNotEmpty()) {
            navDirections = FeedTimelineFragment.directionForDynamicFeed(localId, deepLinkSource.tabGroup, deepLinkSource.filterGroup)
        }
    } else if (path.startsWith("/c/")) {
        // Same splitting as for tabs: "/c/voucher/ABC" gives the type "voucher" and the pathId
        // "ABC".
        val pathElements = Regex("/").split(path)
        val pathSegments = pathElements.reversed().dropWhile { it.isEmpty() }.reversed()
        val pathArray = pathSegments.toTypedArray()
        val type = pathArray.getOrNull(2)
        val pathId = pathArray.getOrNull(3)
        // Command types not listed below leave the directions null, so the function returns false.
        if (type != null) {
            when (type) {
                "search" -> {
                    // Search
                    val query = intentData.encodedQuery?.let { "?$it" } ?: ""
                    val url = App.INSTANCE.sourceBaseUrl + "/bolt_search.html" + query
                    navDirections = NavGraphDirections.actionGlobalWebContent(url, "Search")
                        .setTitle(StringUtils.getLocalisableString(R.string.screen_title_search))
                        .setAnalyticsScreenName("/search")
                        .setBackgroundColour(App.getTheme().search_backgroundColour)
                        .setToolbarTintColour(App.getTheme().search_toolbar_tintColour)
                        .setToolbarBackgroundColour(App.getTheme().search_toolbar_backgroundColour)
                        .setToolbarFont("search_toolbar_titleFont")
                }
                "signin" -> {
                    // Auth (login)
                    if (App.getAuth().isAuthorisedByThirdParty) {
                        // already logged in
                    } else {
                        App.getAnalytics().trackLoginSelected(deepLinkSource.story, deepLinkSource.name)
                        navDirections = App.getAuth().getLoginNavDirections()
                    }
                }
                "verify" -> {
                    // Verify
                    App.getAuth().verifySubscriptions()
                    // Starts verification and returns at once, with no navigation.
                    return true
                }
                "timelineset" -> {
                    // Timelineset
                    if (!pathId.isNullOrEmpty()) {
                        navDirections = NavGraphDirections.actionGlobalTimelineSet(pathId)
                    }
                }
                "register" -> {
                        // Register
                    navDirections = App.getAuth().getAuthRegisterNavDirections(activity)
                }
                "buy" -> {
                        // Buy
                    App.buyFeedId(pathId, true)
                    return true
                }
                "logs" -> {
                    // Logs
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (pathArray.getOrNull(3).equals("send", true)) {
                            LogFragment.sendLogsInfo(activity, true)
                        } else {
                            navigate(NavGraphDirections.actionGlobalLog())
                        }
                    }, 500)
                    return true
                }
                "onboarding" -> {
                    // Onboarding
                    navDirections = NavGraphDirections.actionGlobalOnboarding().setSlideIn(true)
                }
                "pushpermissions" -> {
                    val pushDispatcher = App.getAnalytics().pushDispatcher
                    val currentActivity = App.foregroundActivity()

                    // Needs both a push dispatcher and a BaseActivity in the foreground; otherwise
                    // the link is reported as not handled.
                    if (pushDispatcher != null && currentActivity is BaseActivity) {
                        // Check if the permission is denied: notifications turned off before
                        // Android 13; from 13 on, refused before (a rationale is due)
                        if (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || currentActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
                            // Send user to settings as permission has been denied.
                            val applicationDetailsSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.parse("package:${currentActivity.packageName}")
                            }
                            currentActivity.startActivity(applicationDetailsSettingsIntent)
                        } else {
                            // When permission was not denied as described above, the dispatcher
                            // asks for it.
                            pushDispatcher.requestPermission(currentActivity)
                        }
                        // No-op ends flow
                        return true
                    } else {
                        // Ended with no-op
                        return false
                    }
                }
                "subscribe" -> {
                    // Users not eligible for a store purchase get no direction, so the function
                    // returns false.
                    if (!App.getAuth().isEligibleForStoreSubscriptionPurchase) {
                        // no-op
                    } else {
                        navDirections = NavGraphDirections.actionGlobalSubscribe()
                    }
                }
                "voucher" -> {
                    // Voucher
                    navDirections = App.getAuth().getVoucherCodeNavDirections(pathId)
                }
                "audioplayer" -> {
                    // Audio Player
                    if (getCurrentDestination()?.id == R.id.audio_player_fragment) {
                        // no-op
                    } else {
                        navDirections = NavGraphDirections.actionGlobalAudioPlayer()
                    }
                }
                "analyticstracking" -> {
                    // Analytics Tracking Preferences
                    navDirections = NavGraphDirections.actionGlobalAnalyticsConsent()
                }
            }
        }
    } else {
        // Content
        App.getLog().i("opening deeplink content %s", intentData)
        // Any other internal path is opened as content, with the full URI string as its URL.
        navDirections = ContentGroupFragmentDirections.actionGlobalContentGroup().setUrl("$intentData").setSourceScreen("/Deeplink")
    }

    // Directions chosen by a branch win. Otherwise a launch Intent from the external branch is
    // started. If neither was set, the link counts as unhandled.
    navDirections?.let { navigate(it); return true }
    launchIntent?.let { activity.startActivity(it); return true }
    return false
}
