/*
 * Decides whether a link may be offered for sharing; null, empty, non-web and localhost links are
 * rejected.
 */
package com.altero.pugpigaudio.util

import android.net.Uri

object AudioUriUtils {

    /**
     * A link can be shared when others can open it: an absolute web address that is not on this
     * device (the app's local server).
     */
    @JvmStatic
    fun isShareable(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)
        return (uri.scheme == "http" || uri.scheme == "https") && uri.host != "localhost"
    }
}
