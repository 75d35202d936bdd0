/*
 * Holds seven signed counts, years down to seconds, and applies them to a Temporal one unit at a
 * time. parse fills the array from the regex groups in the order of UNITS and DESIGNATORS, and
 * toString writes it back, so those three orders must stay aligned. Equality compares the arrays,
 * so P1D and PT24H differ.
 */
package com.altero.pugpigbolt.util;

import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of calendar and clock time that keeps each unit as written, so "P2W" stays two weeks
 * rather than fourteen days. Read from the ISO 8601 duration form "PnYnMnWnDTnHnMnS".
 */
public final class DateComponents implements TemporalAmount {

    /**
     * All seven amounts are zero, and it prints as P0D; parse("P0D") gives an equal but separate
     * instance.
     */
    public static final DateComponents ZERO = new DateComponents(new long[7]);

    private static final List<TemporalUnit> UNITS = Arrays.asList(ChronoUnit.YEARS, ChronoUnit.MONTHS,
            ChronoUnit.WEEKS, ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS);
    /**
     * M appears twice, for months in the date part and minutes after T, and toString relies on the
     * T to tell them apart.
     */
    private static final String[] DESIGNATORS = { "Y", "M", "W", "D", "H", "M", "S" };

    /**
     * Each number may carry a minus sign, but fractions such as PT1.5S do not match. Matching
     * ignores case, so p1d is accepted.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "P(?:(-?\\d+)Y)?(?:(-?\\d+)M)?(?:(-?\\d+)W)?(?:(-?\\d+)D)?(?:T(?:(-?\\d+)H)?(?:(-?\\d+)M)?(?:(-?\\d+)S)?)?",
            Pattern.CASE_INSENSITIVE);

    /** The amount of each of UNITS, in the same order. */
    private final long[] amounts;

    private DateComponents(long[] amounts) {
        this.amounts = amounts;
    }

    /**
     * Null when the text is not an ISO 8601 duration with at least one component.
     */
    public static DateComponents parse(String string) {
        if (string == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(string.trim());
        // "P" or "P1DT" alone is not a duration.
        if (!matcher.matches() || string.trim().toUpperCase().endsWith("T")) {
            return null;
        }
        long[] amounts = new long[7];
        boolean found = false;
        // A number beyond the long range throws NumberFormatException, which makes the whole parse
        // return null.
        try {
            for (int i = 0; i < amounts.length; i++) {
                String group = matcher.group(i + 1);
                if (group != null) {
                    amounts[i] = Long.parseLong(group);
                    found = true;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Example: "P1Y2W" sets amounts[0] = 1 and amounts[2] = 2 and leaves the rest zero.
        return found ? new DateComponents(amounts) : null;
    }

    @Override
    public long get(TemporalUnit unit) {
        // Any unit outside the seven, such as MILLIS, is rejected.
        int index = UNITS.indexOf(unit);
        if (index == -1) {
            throw new UnsupportedTemporalTypeException("Unsupported unit: " + unit);
        }
        return amounts[index];
    }

    @Override
    public List<TemporalUnit> getUnits() {
        // The list comes from Arrays.asList, so callers cannot change its length.
        return UNITS;
    }

    @Override
    public Temporal addTo(Temporal temporal) {
        // Units are applied largest first. With months and days together the order changes the
        // result, because a month added first can land on a shorter month's last day.
        for (int i = 0; i < amounts.length; i++) {
            // Zero amounts are skipped, so a LocalDate, which has no HOURS, can still take an
            // amount that only uses date units.
            if (amounts[i] != 0) {
                temporal = temporal.plus(amounts[i], UNITS.get(i));
            }
        }
        return temporal;
    }

    @Override
    public Temporal subtractFrom(Temporal temporal) {
        // Mirrors addTo, subtracting largest unit first and skipping zeros.
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] != 0) {
                temporal = temporal.minus(amounts[i], UNITS.get(i));
            }
        }
        return temporal;
    }

    @Override
    public boolean equals(Object other) {
        // Compares unit by unit, so P2W and P14D are unequal though they add the same time.
        return other instanceof DateComponents && Arrays.equals(amounts, ((DateComponents) other).amounts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(amounts);
    }

    /**
     * The ISO 8601 form, such as "P1Y2W" or "PT12H"; zero is "P0D".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("P");
        for (int i = 0; i < amounts.length; i++) {
            // T is written once, before the hours, and only when some time amount is non-zero.
            if (i == 4 && (amounts[4] != 0 || amounts[5] != 0 || amounts[6] != 0)) {
                builder.append('T');
            }
            if (amounts[i] != 0) {
                // Example: amounts {0, 0, 0, 1, 12, 0, 0} print as P1DT12H, and a negative value
                // keeps its sign, as in P-1D.
                builder.append(amounts[i]).append(DESIGNATORS[i]);
            }
        }
        // A builder holding only the P means every amount was zero.
        return builder.length() == 1 ? "P0D" : builder.toString();
    }
}
