package com.altero.pugpigbolt.net

import java.util.Date

/**
 * Whole seconds from [other] to this date; negative when this date is the earlier one.
 */
fun Date.timeIntervalSince(other: Date): Long = (time - other.time) / 1000
