/*
 * Names the three ways a cached response may be used; canServeIfError says whether a stale copy
 * may replace a failed network request.
 */
package com.altero.pugpigbolt.net

/**
 * How NewDownloader treats a cached response: whether it may be served, fresh or stale, whether a
 * served stale copy is refreshed in the background, and whether a stale copy stands in for a
 * failed network request.
 */
enum class CachePolicy(val canServeIfError: Boolean) {
    /** Serve fresh copies only; otherwise go to the network and report its error. */
    HTTP_STANDARD(false),
    /** As HTTP_STANDARD, but a stale copy is served when the network fails. */
    HTTP_STANDARD_STALE_FALLBACK(true),
    /** Serve any cached copy at once and refresh a stale one in the background. */
    STALE_WHILE_REVALIDATE(true);

    /**
     * Example: a stale copy is served only under STALE_WHILE_REVALIDATE, while a fresh copy is
     * served under any policy.
     */
    fun canServe(isStale: Boolean): Boolean = this == STALE_WHILE_REVALIDATE || !isStale

    fun shouldRevalidate(isStale: Boolean): Boolean = this == STALE_WHILE_REVALIDATE && isStale
}
