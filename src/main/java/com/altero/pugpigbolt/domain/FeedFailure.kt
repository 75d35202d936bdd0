/*
 * Describes why the catalog feed could not be shown and turns that into a localised message for
 * the user.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

data class FeedFailure(
    val type: Type,
    val responseCode: Int? = null,
    val responseMessage: String? = null
): FeedResult() {
    enum class Type {
        RESPONSE_FAILED,
        RESPONSE_UNSUCCESSFUL,
        NO_FEEDS,
        NO_AUTHORISED_FEEDS
    }

    val message: String
        get() {
            return when (type) {
                Type.RESPONSE_FAILED -> {
                    // A failed request reads as a timeout while the device is connected, and
                    // otherwise as being offline.
                    if (App.getDevice().isConnected()) StringUtils.getLocalisableString(R.string.timeline_loading_error_readytimeout)
                    else StringUtils.getLocalisableString(R.string.not_online_message)
                }
                Type.RESPONSE_UNSUCCESSFUL ->
                    StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_response, responseCode, responseMessage ?: "")
                Type.NO_FEEDS ->
                    StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines)
                // Uses the subscription message from auth if it is not null or empty, and
                // otherwise the generic no-authorised-feeds text.
                Type.NO_AUTHORISED_FEEDS ->
                    App.getAuth().subscriptionMessage().takeIf { !it.isNullOrEmpty()}
                        ?: StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines)
            }
        }

    override fun toString(): String {
        return "Failure($type)"
    }
}
