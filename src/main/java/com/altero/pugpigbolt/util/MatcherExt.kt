package com.altero.pugpigbolt.util

import java.util.regex.Matcher

/**
 * Performs a find on the matcher's text, safely catching index exceptions thrown by Matcher.find()
 *
 */
@JvmOverloads
fun Matcher.findSafely(start: Int? = null): Boolean {
    // A start beyond the input length makes find(start) throw. That is reported as no match
    // instead.
    return try {
        if (start != null) {
            this.find(start)
        } else {
            this.find()
        }
    } catch (e: IndexOutOfBoundsException) {
        false
    }
}

/**
 * Extracts a group from the matched text for the current matcher, safely catching exceptions from Matcher.group()
 *
 */
@JvmOverloads
fun Matcher.groupSafely(group: Int? = null): String? {
    return try {
        if (group != null) {
            this.group(group)
        } else {
            this.group()
        }

    } catch (e: IllegalStateException) {
        // There was no valid match
        null
    } catch (e: IndexOutOfBoundsException) {
        // A group index outside the pattern's group count returns null rather than throwing.
        null
    }
}
