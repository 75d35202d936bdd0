package com.altero.pugpigaudio.util

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit

import androidx.media3.common.C

import com.altero.pugpigbolt.domain.BoltBundle

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

object TimeUtils {
    /**
     * Clock-style output, for example 3723000 ms gives "01:02:03" and 83000 ms gives "01:23".
     */
    fun getReadableTime(durationMillis: Long): String = getReadableTime(durationMillis, TimeUnit.MILLISECONDS)
    private fun getReadableTime(duration: Long, timeUnit: TimeUnit): String {
        // Negative input yields an empty string, but zero formats as "00:00".
        if (duration < 0) return ""
        var newDuration = duration
        if (timeUnit == TimeUnit.SECONDS) {
            newDuration *= 1000
        }
        val seconds = (newDuration / 1000) % 60
        val minutes = (newDuration / (60 * 1000)) % 60
        // Hours wrap at 24, so 25 hours shows as "01:00:00".
        val hours = (newDuration / (60 * 60 * 1000)) % 24

        return if (hours != 0L) {
            String.format(
                BoltBundle.activeBundle.preferredLocale, "%02d:%02d:%02d",
                hours, minutes, seconds
            )
        } else {
            String.format(BoltBundle.activeBundle.preferredLocale, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Returns the human-readable version of the given [duration] with [TimeUnit],
     * using [MeasureFormat] with full length name e.g: hours, minutes ..etc
     */
    fun getReadableLongTime(duration: Long, timeUnit: TimeUnit): String =
        getReadableTime(duration, timeUnit, MeasureFormat.FormatWidth.WIDE)

    /**
     * Returns the human-readable version of the given [duration] with [TimeUnit],
     * using [MeasureFormat] with abbreviated length name e.g: hr, min ..etc
     */
    fun getReadableAbbreviatedTime(duration: Long, timeUnit: TimeUnit): String =
        getReadableTime(duration, timeUnit, MeasureFormat.FormatWidth.NARROW)

    /**
     * Returns the human-readable version of the given [duration] with [TimeUnit], formatted with [MeasureFormat]
     * Starting from the largest non-zero unit among days, hours and minutes, that unit and the smaller ones
     * down to minutes are shown; seconds are only shown when the duration is below one minute.
     * Days wrap around at 7. Returns an empty string for non-positive durations.
     */
    fun getReadableTime(
        duration: Long,
        timeUnit: TimeUnit,
        formatWidth: MeasureFormat.FormatWidth
    ): String {
        // Unlike the clock format, zero also yields an empty string here.
        if (duration <= 0) return ""
        var newDuration = duration
        if (timeUnit == TimeUnit.SECONDS) {
            newDuration *= 1000
        }

        val seconds = (newDuration / 1000) % 60
        val minutes = (newDuration / (60 * 1000)) % 60
        val hours = (newDuration / (60 * 60 * 1000)) % 24
        // 1440 is minutes per day. Days wrap at 7 and hours at 24, so 8 days renders as 1 day.
        val days = (newDuration / (1440 * 60 * 1000)) % 7

        // Zero-valued smaller units are still listed, for example 1 day, 0 hours, 5 minutes.
        // Seconds appear only when the duration is under one minute.
        if (days > 0) return MeasureFormat.getInstance(
            BoltBundle.activeBundle.preferredLocale,
            formatWidth
        ).formatMeasures(
            Measure(days, MeasureUnit.DAY),
            Measure(hours, MeasureUnit.HOUR),
            Measure(minutes, MeasureUnit.MINUTE)
        )

        if (hours > 0) return MeasureFormat.getInstance(
            BoltBundle.activeBundle.preferredLocale,
            formatWidth
        ).formatMeasures(
            Measure(hours, MeasureUnit.HOUR),
            Measure(minutes, MeasureUnit.MINUTE)
        )

        if (minutes > 0) return MeasureFormat.getInstance(
            BoltBundle.activeBundle.preferredLocale,
            formatWidth
        ).formatMeasures(
            Measure(minutes, MeasureUnit.MINUTE)
        )

        // Reached only for durations under a minute, such as 45000 ms giving 45 seconds, or when
        // days, hours and minutes all wrap to zero, such as exactly 7 days, which gives 0 seconds.
        return MeasureFormat.getInstance(BoltBundle.activeBundle.preferredLocale, formatWidth)
            .formatMeasures(
                Measure(seconds, MeasureUnit.SECOND)
            )
    }

    @JvmStatic
    fun isUnset(durationMillis: Long): Boolean = durationMillis == C.TIME_UNSET
}
