/*
 * Turns ISO 8601 text into a Date by trying three java.time parsers, from the most to the least
 * specific, and turns a Date into a phrase relative to the current clock with Android's formatter.
 * Text without an offset is placed in the device's default time zone as it stands when parsing.
 */
package com.altero.pugpig.util;

import android.text.TextUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils {

    /**
     * Reads an ISO 8601 date-time with an offset ("2024-05-01T09:30:00Z",
     * "2024-05-01T09:30:00.250+01:00"), without one (taken as local time) or a date alone (local
     * midnight). Null for empty or unreadable text.
     */
    public static Date parseISO8601DateTime(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            // Each parser must consume the whole text, so text ending in an offset such as "Z"
            // fails the two later forms and a date alone fails the first two; at most one attempt
            // succeeds.
            return Date.from(OffsetDateTime.parse(string).toInstant());
        } catch (DateTimeParseException ignored) {}
        try {
            return Date.from(LocalDateTime.parse(string).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException ignored) {}
        try {
            return Date.from(LocalDate.parse(string).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException ignored) {}
        return null;
    }

    /**
     * The time from now in words, such as "5 minutes ago" or "in 2 hours". Empty for a null date.
     */
    public static String relativeTimeString(Date date) {
        if (date == null) {
            return "";
        }
        // With minute resolution, a time less than a minute away is still counted in minutes,
        // never in seconds.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
