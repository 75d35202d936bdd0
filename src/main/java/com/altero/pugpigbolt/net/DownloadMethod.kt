/*
 * Lists the three ways a download can be started.
 */
package com.altero.pugpigbolt.net

/**
 * What started a download: the user, a push message or the background heuristics.
 */
enum class DownloadMethod {
    User,
    Push,
    Heuristic
}
