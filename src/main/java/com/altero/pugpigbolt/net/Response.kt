/*
 * Adds cache metadata helpers to OkHttp responses. Two custom headers carry an entry's
 * last-modified time and a 304 flag, and wasStaleAt combines the stored time with the standard
 * Age, Date, Cache-Control and Expires headers to judge freshness. Dates are written in RFC 1123
 * form by a per-thread formatter.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.IntegerUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Response
import okhttp3.internal.UTC

private val is304XPugpigHeader = "X-Pugpig-Cache-Is-304"
private val lastModifiedXPugpigHeader = "X-Pugpig-Cache-LastModified"

val Response.lastModified: Date
    get() {
        // A missing or unparsable header gives Date(0).
        return headers.getDate(lastModifiedXPugpigHeader) ?: Date(0)
    }

fun Response.Builder.setLastModified(date: Date): Response.Builder {
    return header(lastModifiedXPugpigHeader, date.toHttpDateString())
}

fun Response.is304(): Boolean {
    // A missing header yields null, which toBoolean treats as false.
    return headers[is304XPugpigHeader].toBoolean()
}

fun Response.Builder.setIs304(is304: Boolean): Response.Builder {
    return header(is304XPugpigHeader, is304.toString())
}

fun Response.wasStaleAt(time: Date): Boolean {
    // OkHttp reports -1 when there is no max-age; both that and 0 become 0.
    val maxAge = cacheControl.maxAgeSeconds.let {
        if (it <= 0) {
            0
        } else {
            it
        }

    }

    // Age counts only when it is positive, and only then is the time since the stored
    // last-modified mark added to it.
    var responseTime = headers["Age"]?.let { IntegerUtils.parse(it, 0) }?.takeIf { it > 0 } ?: 0
    if (responseTime > 0) {
        val elapsed = -lastModified.timeIntervalSince(time)
        if (elapsed > 0)
            responseTime += elapsed.toInt()
    }

    val date = headers.getDate("Date")?.let {
        val elapsed = -it.timeIntervalSince(time)
        // The larger of the two wins; a Date in the future contributes 0.
        responseTime = maxOf(responseTime, maxOf(elapsed, 0).toInt())
        it
    }


    // With no usable max-age, Expires minus Date is the lifetime; without Expires it stays 0.
    val staleMaxAge = if (date != null && maxAge == 0) {
        headers.getDate("Expires")?.timeIntervalSince(date)?.toInt() ?: maxAge
    } else {
        maxAge
    }


    // Example: with max-age 60, an elapsed 90 since Date gives 90 > 60, so the entry is stale,
    // while 30 is fresh. With no Age and no Date (or a future Date), responseTime is 0 and the
    // entry counts as stale.
    return responseTime == 0 || responseTime > staleMaxAge
}

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own strict RFC 1123 formatter in
 * UTC.
 */
private val STANDARD_DATE_FORMAT = object : ThreadLocal<DateFormat>() {
    override fun initialValue(): DateFormat {
        val rfc1123: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        rfc1123.isLenient = false
        rfc1123.timeZone = UTC
        return rfc1123
    }
}

private fun Date.toHttpDateString(): String {
    return STANDARD_DATE_FORMAT.get().format(this)
}
