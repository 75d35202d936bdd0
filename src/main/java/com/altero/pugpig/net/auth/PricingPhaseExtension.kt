package com.altero.pugpig.net.auth

import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.android.billingclient.api.ProductDetails
import java.time.Period

/**
 * One billing cycle of the phase in words, such as "month" for P1M.
 */
val ProductDetails.PricingPhase.cycle: String
    get() = StringUtils.cycleStringFromTemporalAmount(TimeUtils.periodFromString(billingPeriod, Period.ZERO))

/**
 * The whole phase in words, its cycle times its cycle count, such as "3 months".
 */
val ProductDetails.PricingPhase.duration: String
    get() = StringUtils.durationStringFromTemporalAmount(
        TimeUtils.periodFromString(billingPeriod, Period.ZERO).multipliedBy(maxOf(billingCycleCount, 1)))
