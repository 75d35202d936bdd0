/*
 * Works out the layout direction from the active bundle's preferred locale on every call, so a
 * locale change takes effect at once; directionString turns the same result into the lowercase
 * token "rtl" or "ltr".
 */
package com.altero.pugpigbolt.util

import android.text.TextUtils
import android.view.View
import com.altero.pugpigbolt.domain.BoltBundle

object LayoutDirectionUtils {
    @JvmStatic
    val isRtl: Boolean
        get() {
            val locale = BoltBundle.activeBundle.preferredLocale
            return View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(locale)
        }

    @JvmStatic
    fun directionString(): String {
        val locale = BoltBundle.activeBundle.preferredLocale
        return when (TextUtils.getLayoutDirectionFromLocale(locale)) {
            View.LAYOUT_DIRECTION_RTL -> "rtl"
            else -> "ltr"
        }
    }
}
