/*
 * Converts a wait in seconds to milliseconds, capped at Long.MAX_VALUE.
 */
package com.altero.pugpigbolt.net

/**
 * How long a caller waits for the network before a cached copy is used instead.
 */
class Timeout(seconds: Long) {
    /**
     * Capping first keeps seconds * 1000 from overflowing, e.g. for Long.MAX_VALUE seconds.
     */
    val millis: Long = if (seconds >= Long.MAX_VALUE / 1000) Long.MAX_VALUE else seconds * 1000

    companion object {
        /** No time limit. */
        @JvmField
        val distantFuture = Timeout(Long.MAX_VALUE)
    }
}
