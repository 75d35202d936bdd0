/*
 * Keeps one TabFragment per bottom-bar tab in a shared container and swaps them by detaching the
 * old one and attaching or adding the new one, so each tab keeps its own navigation back stack.
 * onCreate builds the menu from the tab list, wires the selection listeners and back callback, and
 * selects the first tab. After that, every tab change goes through selectTab. historyStack records
 * the tabs left behind, and the back callback pops it to return to earlier tabs, but only while
 * the active tab is at its root. The host activity's lifecycle calls set canPerformLosslessCommit,
 * which picks the commit method, and its destination-change reports re-evaluate back handling and
 * bottom bar visibility.
 */
package com.altero.pugpigbolt.ui.tabs

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.navigation.FloatingWindow
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab
import com.altero.pugpigbolt.domain.BoltConfig.TabType
import com.altero.pugpigbolt.navigation.canNavigate
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils

/**
 * Helper class for implementing tab navigation with back stacks per tab.
 */
class MultiStackNavController(
    internal val activity: TabContainerActivity,
    private val defaultTab: String?,
    private val tabs: List<BoltConfig.CustomTab>,
    private val fragmentContainer: FrameLayout,
    private val bottomNavigationView: BottomNavigationView,
) {

    /**
     * The tab whose fragment is attached. Its name is the fragment tag used for every lookup. It
     * stays null until the first selectTab.
     */
    private var activeTab: CustomTab? = null
    /**
     * True after onCreate and onPostResume and false after onSaveInstanceState. selectTab uses
     * commitAllowingStateLoss while it is false, because commit throws once state has been saved.
     */
    private var canPerformLosslessCommit = false

    /**
     * Previously active tabs, most recent last. selectTab removes a tab before adding it, so each
     * appears at most once. For example, A→B→C gives [A, B]. Selecting A then removes A and
     * appends C, giving [B, C].
     */
    private val historyStack = mutableListOf<CustomTab>()
    /**
     * Only tabs actually added to the bottom menu, in menu order. selectTab reads menuTabs[i] for
     * menu item i, so the two must stay aligned.
     */
    val menuTabs: ArrayList<CustomTab> = arrayListOf()
    /**
     * Filled in onCreate with tabs flagged hidden or beyond the bar's capacity. Tabs of null or
     * unknown type land in neither list.
     */
    private val hiddenTabs = arrayListOf<CustomTab>()

    /**
     * Registered on the activity's dispatcher. When it is disabled, back presses fall through to
     * other handlers, such as the tab's nav host.
     */
    private val onBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // rememberPrevTab is false so the tab being left is not pushed back onto the
                // history. With empty history it falls back to the first menu tab.
                when (val tab = historyStack.removeLastOrNull()) {
                    null -> selectTab(menuTabs.first(), false)
                    else -> selectTab(tab, false)
                }
            }
        }

    //region - Public Interface

    fun getCurrentNavHostFragment(): TabFragment? {
        // Returns null when there is no fragment under the active tab's tag or it is not a
        // TabFragment.
        val fragment = activity.supportFragmentManager.findFragmentByTag(activeTab?.name)
        return fragment as? TabFragment
    }

    private fun getCurrentNavController() = getCurrentNavHostFragment()?.findNavController()

    fun getCurrentDestination() = getCurrentNavController()?.currentDestination

    //endregion

    //region - Activity Lifecycle Methods

    fun onCreate() {
        // Before state is saved, a normal commit is allowed.
        canPerformLosslessCommit = true

        // Setup backstack control for root tabs
        onBackPressedCallback.isEnabled = false

        // Configure bottom nav menu colours
        val theme = App.getTheme()
        // The order pairs with states: the checked colour comes first. The empty state array
        // matches anything, so it must come last.
        val selectedTintColors = intArrayOf(theme.timeline_tabbar_selectedTintColour, theme.timeline_tabbar_tintColour)
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        bottomNavigationView.run {
            itemActiveIndicatorColor = null
            setBackgroundColor(theme.timeline_tabbar_backgroundColour)
            itemTextColor = ColorStateList(states, selectedTintColors)
            itemIconTintList = null
        }

        // Fill in bottom nav menu
        val menu = bottomNavigationView.menu.apply { clear() }
        // Capacity is checked against the items already added. Tabs of unknown type add no item,
        // so they take no slot.
        val max = bottomNavigationView.maxItemCount
        for (tab in tabs) {
            if (tab.hidden || bottomNavigationView.menu.size() >= max) {
                hiddenTabs.add(tab)
                continue
            }

            when (tab.type) {
                // Valid
                TabType.timeline,
                TabType.saved_timeline,
                TabType.webview,
                TabType.unmanaged_webview,
                TabType.settings,
                TabType.storefront,
                TabType.following -> {
                    // Per-tab colours come from theme maps keyed by tab name and fall back to the
                    // bar-wide tints.
                    val iconColour = theme.menu_iconColours[tab.name] ?: theme.timeline_tabbar_tintColour
                    val selectedIconColour = theme.selected_menu_iconColours[tab.name] ?: theme.timeline_tabbar_selectedTintColour
                    MenuUtils.addMenuItem(
                        menu,
                        tab.id,
                        StringUtils.getNamedLocalisableString("menu_${tab.name}"),
                        theme.getIcon(theme.menu_iconImages[tab.name]),
                        ColorStateList(states, intArrayOf(selectedIconColour, iconColour)),
                    )
                    // A tab is added here only alongside its menu item, which keeps the indices
                    // aligned.
                    menuTabs.add(tab)
                }

                // Ignore
                null, TabType.unknown -> Unit
            }
        }

        // Listen for tab changes
        bottomNavigationView.setOnItemSelectedListener {
            onNavigationItemSelected(it)
        }
        bottomNavigationView.setOnItemReselectedListener {
            onNavigationItemReselected(it)
        }

        // Register top-level backstack handling
        activity.onBackPressedDispatcher.addCallback(activity, onBackPressedCallback)

        // Set initial tab
        val initialTab = menuTabs.firstOrNull { it.name == defaultTab } ?: menuTabs.first()
        // first() throws if no tab produced a menu item.
        selectTab(initialTab)

        // Returns early while no nav controller is found. Later onDestinationChanged calls run it
        // again.
        revalidateBottomNavVisibility()
    }

    fun onPostResume() {
        canPerformLosslessCommit = true
    }

    fun onSaveInstanceState() {
        canPerformLosslessCommit = false
    }

    //endregion

    //region - Event Handling

    fun onDestinationChanged(controller: NavController) {
        // Runs for any tab's controller. Visibility is only recomputed for the active one, so
        // changes in a detached tab cannot toggle the bar.
        revalidateOnBackPressedDispatcher()

        if (controller == getCurrentNavController()) {
            revalidateBottomNavVisibility()
        }

    }

    private fun revalidateOnBackPressedDispatcher() {
        // For example, at the root of the first menu tab the callback is off, so back goes to the
        // default handling. At the root of tab B with history [A], back selects A.
        onBackPressedCallback.isEnabled = isInStartDestination() && historyStack.isNotEmpty() && menuTabs.first() != activeTab
    }

    private fun revalidateBottomNavVisibility() {
        val navController = getCurrentNavController() ?: return

        // Don't modify the bottom nav bar when a floating window (e.g. a dialog) is present.
        if (navController.currentDestination is FloatingWindow) {
            return
        }

        // Only hide the bottom nav bar when other screens are displayed.
        val shouldBeVisible = isInStartDestination() || !App.getConfig().hidesBottomBarWhenPushed
        // Hiding and showing are asymmetric. The bar is shown again only at a start destination,
        // even when the config does not hide it on push.
        if (bottomNavigationView.isVisible && !shouldBeVisible) {
            setNavBarVisibility(false)
        } else if (bottomNavigationView.isGone && isInStartDestination()) {
            setNavBarVisibility(true)
        }
    }

    private fun isInStartDestination(): Boolean {
        // No controller counts as being at the root.
        val controller = getCurrentNavController() ?: return true
        // Having no previous entry means only the start destination is on this tab's stack.
        return controller.previousBackStackEntry == null
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Ids that match no menu tab are ignored, with no analytics and no tab change.
        menuTabs.firstOrNull { it.id == item.itemId }?.let { tab ->
            App.getAnalytics().trackTabBarTapped(tab.name)
            selectTab(tab)
        }

        return true
    }

    private fun onNavigationItemReselected(item: MenuItem) {
        // Only reselection of the active tab is handled.
        val activeTab = activeTab ?: return
        if (activeTab.id != item.itemId) {
            return
        }

        // Let the fragment handle reselection if it can, otherwise pop one destination.
        val current = activity.supportFragmentManager.findFragmentByTag(activeTab.name)
        // The child fragment manager's primary navigation fragment gets the reselection if it
        // implements BottomNavDelegate. Otherwise one destination is popped, unless the tab is
        // already at its root.
        when (val reselectable = current?.childFragmentManager?.primaryNavigationFragment) {
            is BottomNavDelegate -> {
                reselectable.onReselected()
            }
            else -> {
                if (isInStartDestination().not()) {
                    getCurrentNavController()?.popBackStack()
                }
            }
        }
    }

    //endregion

    //region - Navigation

    fun isViewingContent(): Boolean {
        return getCurrentDestination()?.id == R.id.content_group_fragment
    }

    fun navigate(
        navDirections: NavDirections,
        navOptions: NavOptions? = null,
    ) {
        // Guard against navigation without a NavController, and duplicate navigation.
        val controller = getCurrentNavController() ?: return
        // canNavigate screens out directions the current destination cannot take, such as repeats
        // from a double tap.
        if (controller.canNavigate(navDirections)) {
            controller.navigate(navDirections, navOptions)
        }
    }

    fun selectTab(
        tab: CustomTab,
        rememberPrevTab: Boolean = true,
        args: Bundle? = null,
    ) {
        // Guard against navigation to invalid or selected tabs.
        val isInvalidTab = menuTabs.none { it.name == tab.name }
        // Reselecting the same tab with args is still allowed, so the tab is rebuilt with those
        // args.
        val isAlreadySelected = activeTab == tab && args == null
        if (isInvalidTab || isAlreadySelected) {
            return
        }

        val previousTab = this.activeTab
        // Set before the transaction so the lookups below and later ones use the new tab's tag.
        this.activeTab = tab

        val transaction = activity.supportFragmentManager.beginTransaction()

        // Detach the previous tab.
        activity.supportFragmentManager.findFragmentByTag(previousTab?.name)?.let {
            // Detach keeps the fragment and its saved state in the manager, so the tab's back
            // stack survives until it is attached again.
            transaction.detach(it)
        }

        // Store current fragment in nav history
        if (rememberPrevTab) {
            // Remove the new tab from the history and move the previous tab to the top of the stack.
            historyStack.remove(tab)
            // Moves the tab being left to the top of the history, even if it was already present
            // deeper down.
            if (previousTab != null) {
                historyStack.remove(previousTab)
                historyStack.add(previousTab)
            }
        }

        // Do the transaction to show the new fragment.
        if (args == null) {
            // An existing fragment is reattached. Only the first visit creates one, tagged with
            // the tab name.
            var fragment = activity.supportFragmentManager.findFragmentByTag(tab.name)
            if (fragment == null) {
                fragment = TabFragment().apply {
                    arguments = TabFragmentArgs.Builder(tab.name).build().toBundle()
                }
                transaction.add(fragmentContainer.id, fragment, tab.name)
            } else {
                transaction.attach(fragment)
            }
            transaction.setPrimaryNavigationFragment(fragment)
        } else {
            // With args, a new fragment replaces whatever holds the container, and the tab's old
            // (detached) fragment is removed with its back stack, so the args apply from its root
            // and the tab's tag names only the new fragment.
            activity.supportFragmentManager.findFragmentByTag(tab.name)?.let {
                transaction.remove(it)
            }
            val fragment = TabFragment()
            fragment.arguments = TabFragmentArgs.Builder(tab.name).setTabArgs(args).build().toBundle()
            transaction.replace(fragmentContainer.id, fragment, tab.name)
            transaction.setPrimaryNavigationFragment(fragment)
        }
        // The flag is false between onSaveInstanceState and onPostResume.
        if (canPerformLosslessCommit) {
            transaction.commit()
        } else {
            transaction.commitAllowingStateLoss()
        }

        // Update the backstack control for root tabs.
        revalidateOnBackPressedDispatcher()

        // Update the checked state, title colours and icons of the menu items.
        val menu = bottomNavigationView.menu
        // Recolours every item on each selection, because the titles and icons depend on which
        // item is selected.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val fromTab = menuTabs[i]
            val isSelected = item.itemId == activeTab?.id
            if (isSelected) {
                item.isChecked = true
            }
            val colorForItem = App.getTheme().run {
                if (isSelected) {
                    selected_menu_textColours
                } else {
                    menu_textColours
                }
            }[fromTab.name]
            // Items whose tab has no colour in the relevant theme map keep their current title.
            if (item.title != null && colorForItem != null)
                item.title = StringUtils.colouredString(item.title.toString(), colorForItem)

            val selectedMenuIconImages = App.getTheme().selected_menu_iconImages
            // Icons are swapped only when the theme defines selected images. The selected item
            // gets its selected image if one exists, and every other item gets its normal image.
            if (selectedMenuIconImages.isNotEmpty()) {
                val menuIconImages = App.getTheme().menu_iconImages
                val selectedIcon =
                        if (isSelected)
                            App.getTheme().getIcon(selectedMenuIconImages[fromTab.name])
                        else
                            null

                item.icon = selectedIcon
                    ?: App.getTheme().getIcon(menuIconImages[fromTab.name])
            }
        }
    }

    /**
     * @param visible whether this should be visible or not
     */
    fun setNavBarVisibility(visible: Boolean) {
        // Posted to the view's queue, so the change applies after the current work on the UI
        // thread rather than immediately.
        bottomNavigationView.post {
            bottomNavigationView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    //endregion
}
