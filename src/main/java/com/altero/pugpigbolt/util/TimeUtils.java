/*
 * Parses duration strings into temporal amounts and tests whether an amount is positive or has
 * elapsed. Null or empty input gives null or false rather than an exception.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;

public class TimeUtils {

    public static TemporalAmount temporalAmountFromString(String dateString) {
        if (!TextUtils.isEmpty(dateString)) {
            return DateComponents.parse(dateString);
        }
        return null;
    }

    public static Period periodFromString(String duration, Period defaultVal) {
        Period value = periodFromString(duration);
        if (value != null) {
            return value;
        }
        return defaultVal;
    }

    /**
     * Accepts ISO-8601 periods such as "P1Y2M3D", or "P2W", which becomes 14 days; text that will
     * not parse gives null.
     */
    public static Period periodFromString(String duration) {
        if (!TextUtils.isEmpty(duration)) {
            try {
                return Period.parse(duration);
            }
            catch (DateTimeException e) {}
        }
        return null;
    }

    /**
     * True if any unit is above zero even when others are negative, so P1M-40D counts as positive.
     */
    public static boolean isPositive(TemporalAmount temporalAmount) {
        if (temporalAmount == null) return false;

        for (TemporalUnit tu : temporalAmount.getUnits()) {
            if (temporalAmount.get(tu) > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasElapsedAmountSinceInstant(TemporalAmount amount, Instant from) {
        return hasElapsedAmountSinceInstant(
                ZonedDateTime.now(),
                amount,
                from,
                ZoneId.systemDefault()
        );
    }
    
    /**
     * The amount is added in the given zone, so calendar rules apply: 31 January plus P1M lands on
     * the last day of February. An end time equal to now counts as not yet elapsed.
     */
    public static boolean hasElapsedAmountSinceInstant(ZonedDateTime now, TemporalAmount amount, Instant from, ZoneId zoneId) {
        if (from == null || amount == null) {
            return false;
        }

        return ZonedDateTime.ofInstant(from, zoneId).plus(amount).isBefore(now);
    }
}
