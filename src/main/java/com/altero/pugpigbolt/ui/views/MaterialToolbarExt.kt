/*
 * Extension helpers that style a MaterialToolbar and wire it to navigation. The colour helpers
 * tint the title, the navigation icon and the current menu icons, and the background helper also
 * colours the status bar. setCustomTab sets visibility, builds menu items from the tab's icon list
 * and then widens them through adjustButtonSpacing, so spacing runs after the icons exist. Each
 * setUpWithNavController overload ends in the same function, which shows a navigation icon only
 * when there is an earlier back stack entry.
 */
package com.altero.pugpigbolt.ui.views

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.iterator
import androidx.navigation.NavController
import com.google.android.material.appbar.MaterialToolbar
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab.ToolbarIcon
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

fun MaterialToolbar.setTitle(title: String?, typeface: Typeface?) {
    setTitle(BoltTheme.styledStringWithFont(title, typeface ?: Typeface.DEFAULT))
}

/**
 * Only items already in the menu are tinted; setMenuIcons tints the url icons it adds from
 * navigationIconTint.
 */
fun MaterialToolbar.setTint(colour: Int) {
    setTitleTextColor(colour)
    setNavigationIconTint(colour)
    menu.iterator().forEach { menuItem ->
        menuItem.iconTintList = ColorStateList.valueOf(colour)
    }
}

fun MaterialToolbar.setBackgroundColour(colour: Int) {
    setBackgroundColor(colour)
    (context as? Activity)?.run {
        ThemeUtils.themeStatusBar(window, colour)
    }
}

fun MaterialToolbar.setCustomTab(customTab: BoltConfig.CustomTab) {
    visibility = if(customTab.toolbarHidden) View.GONE else View.VISIBLE
    (parent as? ViewGroup)?.let { frame ->
        if(frame.id == R.id.toolbar_frame) {
            frame.visibility = if(customTab.toolbarHidden) View.GONE else View.VISIBLE
        }
    }
    setMenuIcons(customTab.toolbarIcons)
}

/**
 * Adds one item per config icon, in list order, without clearing the menu first.
 */
private fun MaterialToolbar.setMenuIcons(icons: List<BoltConfig.CustomTab.ToolbarIcon>) {
    icons.forEach { icon ->
        val menuId = icon.name.hashCode()
        // The title and action URL come from localisable strings keyed by icon name; for example,
        // an icon named "search" reads toolbar_button_search_title.
        val menuTitle = StringUtils.getNamedLocalisableString("toolbar_button_${icon.name}_title")
        when (icon.type) {
            ToolbarIcon.Type.url -> {
                // The theme maps icon names to icon keys. The drawable is tinted only when the
                // toolbar already has a navigation icon tint.
                val key = App.getTheme().toolbar_buttonIcons[icon.name]
                var drawable = App.getTheme().getIcon(key)
                navigationIconTint?.let { tint ->
                    drawable = BoltTheme.getTintedDrawable(drawable, tint)
                }
                MenuUtils.addMenuItem(menu, menuId, menuTitle, drawable).apply {
                    val actionUrl = StringUtils.getNamedLocalisableString("toolbar_button_${icon.name}_action_url")
                    // With an empty action URL the item is still added but does nothing when
                    // tapped.
                    if (actionUrl.isNotEmpty()) {
                        setOnMenuItemClickListener {
                            App.handleDeepLink(context, Uri.parse(actionUrl))
                            App.getAnalytics().trackToolbarIconTapped(actionUrl)
                            true
                        }
                    }
                }
            }

            // The bell uses an action view supplied by analytics and is always shown in the bar,
            // never in the overflow.
            ToolbarIcon.Type.viafoura_notification_bell -> {
                menu.add(0, menuId, 0, menuTitle).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    actionView = App.getAnalytics().menuItemActionView(context, icon.type, icon.name)
                }
            }
        }
    }

    adjustButtonSpacing()
}

/**
 * Sets every ActionMenuItemView inside the ActionMenuView to the bolt button width. Other children
 * keep their width.
 */
fun MaterialToolbar.adjustButtonSpacing() {
    val buttonWidth = resources.getDimensionPixelSize(R.dimen.toolbar_button_bolt_width)
    children.forEach { child ->
        if (child is ActionMenuView) {
            child.children.forEach { actionMenuItemView ->
                if (actionMenuItemView is ActionMenuItemView) {
                    actionMenuItemView.layoutParams = actionMenuItemView.layoutParams.apply {
                        width = buttonWidth
                    }
                }
            }
            child.invalidate()
        }
    }
}

fun MaterialToolbar.setUpWithNavController(navController: NavController) {
    setUpWithNavController(navController, null)
}

fun MaterialToolbar.setUpWithNavController(navController: NavController, isAllowedNavigation: Boolean) {
    setUpWithNavController(navController, isAllowedNavigation, false, null)
}

fun MaterialToolbar.setUpWithNavController(navController: NavController, onClickListener: View.OnClickListener?) {
    setUpWithNavController(navController, true, false, onClickListener)
}

fun MaterialToolbar.setUpWithNavController(
    navController: NavController, isAllowedNavigation: Boolean = true,
    isDialog: Boolean = false, onClickListener: View.OnClickListener? = null
) {
    // The icon appears only when navigation is allowed and there is a destination below the
    // current one to pop back to.
    if (isAllowedNavigation && navController.previousBackStackEntry != null) {
        // Dialogs get a close glyph; other screens get a back arrow.
        val id = if (isDialog) R.drawable.abc_ic_clear_material else R.drawable.abc_ic_ab_back_material
        navigationIcon = ResourcesCompat.getDrawable(resources, id, null).apply {
            navigationIconTint?.let { this?.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_ATOP) }
        }
        navigationContentDescription = resources.getString(R.string.abc_action_bar_up_description)
        // Without a custom listener, a tap pops the NavController's back stack.
        setNavigationOnClickListener(onClickListener ?: View.OnClickListener { navController.popBackStack() })
    } else {
        navigationIcon = null
        navigationContentDescription = null
        setOnClickListener(null)
    }
}

fun ViewGroup.setLogoForToolbarCustomView(drawable: Drawable?) {
    // Existing children are removed first, so a null drawable leaves the group empty.
    removeAllViews()
    drawable?.let {
        // wider side margins on screens above 320dp
        val isWideScreen = context.resources.configuration.smallestScreenWidthDp > 320
        // For example, a smallest width of 360dp gives 64dp side margins, and exactly 320dp gives
        // 32dp.
        val margin = if (isWideScreen) 64 else 32

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        layoutParams.setMargins(
            Display.dpToPixels(margin), 0,
            Display.dpToPixels(margin), 0
        )
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageDrawable(drawable)
            adjustViewBounds = true
            addView(this, layoutParams)
        }
    }
}

fun MaterialToolbar.setCenteredLogo(drawable: Drawable) {
    // Unlike setLogoForToolbarCustomView, this removes nothing first, so each call adds another
    // image view to the toolbar.
    ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageDrawable(drawable)
        adjustViewBounds = true
        addView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))
    }
}
