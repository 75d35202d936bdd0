/*
 * Carries the feeds of a successful load with the metadata object of their source document.
 */
package com.altero.pugpigbolt.domain

import org.json.JSONObject

/**
 * Success half of FeedResult: the feeds with the metadata of the document they came from.
 */
data class FeedSuccess(
    val feeds: List<FeedReference>,
    val metadata: JSONObject = JSONObject()
): FeedResult() {

    /**
     * Leaves out the feeds themselves, so logs show only how many there are.
     */
    override fun toString(): String {
        // For example, three feeds print as Success(3 feeds).
        return "Success(${feeds.size} feeds)"
    }
}
