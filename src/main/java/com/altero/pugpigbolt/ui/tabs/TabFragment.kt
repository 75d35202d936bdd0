/*
 * Hosts one tab's navigation stack. On attach it looks the tab up in the app config by name and
 * maps the tab's type to a content destination with its default arguments. It then inflates the
 * shared nav graph with that destination as the start, so each tab gets its own back stack.
 * Destination changes are passed to the containing TabContainerActivity's multi-stack controller.
 */
package com.altero.pugpigbolt.ui.tabs

import android.content.Context
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment

class TabFragment : NavHostFragment(), NavController.OnDestinationChangedListener {

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val args = TabFragmentArgs.fromBundle(arguments ?: Bundle())

        val tab = App.getConfig().tab(args.tabName)
        val tabArgs = args.tabArgs

        // This listener is registered before the type checks, so it stays attached even when an
        // early return skips setting a graph.
        navController.addOnDestinationChangedListener(this)

        // A null type also returns here, and in both early exits the host has no graph.
        val content = when (tab.type ?: return) {
            BoltConfig.TabType.timeline,
            BoltConfig.TabType.following -> TimelineGroupFragment.create(tab)
            BoltConfig.TabType.storefront -> StorefrontGroupFragment.create(tab)
            BoltConfig.TabType.saved_timeline -> SavedTimelineFragment.create(tab)
            BoltConfig.TabType.settings -> SettingsFragment.create(tab)
            BoltConfig.TabType.webview,
            BoltConfig.TabType.unmanaged_webview -> WebViewFragment.create(tab)

            BoltConfig.TabType.unknown -> return
        }

        // Each create call returns a pair: the destination id and that destination's default
        // arguments.
        val contentFragmentId = content.first
        val contentArgs = content.second

        // set the nav graph with the tab's content as its start destination
        val navGraph = navController.navInflater.inflate(R.navigation.nav_graph).apply {
            label = tab.name
            setStartDestination(contentFragmentId)

        }

        // Arguments passed to the tab replace the content's defaults as a whole; the two are not
        // merged.
        navController.setGraph(navGraph, tabArgs ?: contentArgs)
    }

    // tells the container's multi-stack nav controller where we are in the back stack
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        (activity as? TabContainerActivity)
            ?.multiStackNavController
            ?.onDestinationChanged(controller)
    }
}
