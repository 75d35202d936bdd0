/*
 * Holds a scroll offset with an expiry time and converts it to and from a JSON string that stores
 * x, y and expiry in whole epoch seconds.
 */
package com.altero.pugpigbolt.viewmodel

import com.altero.pugpigbolt.util.JSONUtils
import java.time.Instant
import org.json.JSONObject

data class ScrollPosition(val x: Int, val y: Int, val expiry: Instant) {
    constructor(jsonString: String) : this(JSONUtils.parse(jsonString))
    /**
     * Missing keys read as 0, so an absent expiry becomes the epoch start and the position counts
     * as expired.
     */
    private constructor(jsonObject: JSONObject) : this(
        jsonObject.optInt("x"),
        jsonObject.optInt("y"),
        Instant.ofEpochSecond(jsonObject.optLong("expiry"))
    )

    fun getHasExpired() = expiry < Instant.now()

    private fun getJsonObject(): JSONObject {
        return JSONObject().apply {
            put("x", x)
            put("y", y)
            put("expiry", expiry.epochSecond)
        }
    }

    val jsonString: String
        get() = getJsonObject().toString()

    companion object {
        @JvmStatic
        val userDefaultsKeyPrefix = "contentViewControllerScrollPositions."
    }
}
