/*
 * Both add methods end in the plain one, which appends the item at the menu's current size so
 * items keep insertion order; the tinted variant first wraps a mutated icon with a tint list.
 * setEnabled pairs the enabled flag with an icon alpha of full or DisabledAlpha.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Builds toolbar and tab menu items in code.
 */
public class MenuUtils {

    /**
     * Out of 0xFF, so a disabled icon is drawn at about 38% opacity.
     */
    private static final int DisabledAlpha = 0x60;

    /**
     * Adds an item shown as an icon in the toolbar, with the title as its label.
     */
    public static MenuItem addMenuItem(Menu menu, int itemId, String title, @Nullable Drawable icon) {
        MenuItem item = menu.add(Menu.NONE, itemId, menu.size(), title);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    /**
     * As above, with the icon tinted by state (for example selected or not).
     */
    public static MenuItem addMenuItem(Menu menu, int itemId, String title, @Nullable Drawable icon, ColorStateList iconTint) {
        Drawable tinted = null;
        if (icon != null) {
            // mutate keeps the tint from reaching other drawables that share the same constant
            // state.
            tinted = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTintList(tinted, iconTint);
        }
        return addMenuItem(menu, itemId, title, tinted);
    }

    /**
     * A disabled item also shows a faded icon, since toolbars do not fade it themselves.
     */
    public static void setEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate again so the alpha stays on this item's icon.
            icon.mutate().setAlpha(enabled ? 0xFF : DisabledAlpha);
        }
    }
}
