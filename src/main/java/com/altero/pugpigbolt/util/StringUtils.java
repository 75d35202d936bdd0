/*
 * Looks up localisable strings and formats them, turns temporal amounts into readable phrases, and
 * resolves, normalises and compares URL and version strings. String lookup goes through Android
 * resources, or, whenever localizedOverrides has any entry, entirely through that map keyed by
 * resource entry name. The id-based methods use stringName to convert ids to names for that map
 * path. Formatting uses java.util format with the active bundle's preferred locale, ICU
 * MessageFormat for quantity strings, or Mustache for named substitutions. Formatting failures are
 * logged or ignored, and the unformatted or empty string is returned instead.
 */
package com.altero.pugpigbolt.util;

import android.content.res.Resources;
import android.icu.text.MessageFormat;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.net.URI;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

public class StringUtils {


    public static String autoArchiveStringFromTemporalAmount(TemporalAmount temporalAmount) {
        // Null, zero and non-positive amounts read as "never" rather than as a zero-length phrase.
        if (!TimeUtils.isPositive(temporalAmount)) {
            return getLocalisableString(R.string.settings_auto_archive_never);
        }
        return getStringFromTemporalAmount(temporalAmount,
                "auto_archive_years",
                "auto_archive_months",
                "auto_archive_weeks",
                "auto_archive_days");
    }

    public static String durationStringFromTemporalAmount(TemporalAmount temporalAmount) {
        return getStringFromTemporalAmount(temporalAmount,
                "duration_in_years",
                "duration_in_months",
                "duration_in_weeks",
                "duration_in_days");
    }

    public static String cycleStringFromTemporalAmount(TemporalAmount temporalAmount) {
        return getStringFromTemporalAmount(temporalAmount,
                "cycle_in_years",
                "cycle_in_months",
                "cycle_in_weeks",
                "cycle_in_days");
    }

    /**
     * Builds a phrase from only the first unit whose value is non-zero. For a Period the units
     * come in year, month, day order, so P1Y2M gives the year string with 1 and drops the months.
     * Falls back to the amount's toString, such as "P1Y2M", when no unit is non-zero or its string
     * is empty.
     */
    private static String getStringFromTemporalAmount(TemporalAmount temporalAmount, String yearString, String monthString, String weekString, String dayString) {
        for (TemporalUnit unit : temporalAmount.getUnits()) {
            if (unit instanceof ChronoUnit) {
                // The long value is narrowed to int.
                int units = (int) temporalAmount.get(unit);
                if (units == 0) {
                    continue;
                }

                String string;
                switch ((ChronoUnit) unit) {
                    case YEARS:  string = yearString;       break;
                    case MONTHS: string = monthString;      break;
                    case WEEKS:  string = weekString;       break;
                    case DAYS:   string = dayString;        break;
                    default:     string = null;             break;
                }

                String localisableQuantityString = getLocalisableQuantityString(string, units);
                if (TextUtils.isEmpty(localisableQuantityString)) {
                    return temporalAmount.toString();
                }
                return localisableQuantityString;
            }
        }
        return temporalAmount.toString();
    }

    public static SpannableString colouredString(String string, int colour) {
        SpannableString s = new SpannableString(string);
        // The colour span covers the whole string, with flags 0.
        s.setSpan(new ForegroundColorSpan(colour), 0 , s.length(), 0);
        return s;
    }

    public static String getAbsoluteURLString(String baseURLStr, String urlStr) {
        Uri url = Uri.parse(urlStr);

        if (url.getScheme() == null) {
            // No scheme, we'll assume it's relative to the base app.
            if (!baseURLStr.endsWith("/")) {
                // Modify base to strip trailing filename. We use all-inclusive trailing slash rules.
                baseURLStr = baseURLStr.substring(0, baseURLStr.lastIndexOf('/') + 1);
            }

            return Uri.withAppendedPath(Uri.parse(baseURLStr), urlStr).toString();
        }

        return urlStr;
    }

    public static String getNormalisedURLString(String urlStr) {
        try {
            return URI.create(urlStr).normalize().toString();
        }
        catch (Exception e) {
            App.getLog().w("getNormalisedURLString error: %s %s", e.getLocalizedMessage(), urlStr);
        }
        return null;
    }

    public static String getNormalisedURLString(String baseURLStr, String urlStr) {
        String absoluteURLStr = StringUtils.getAbsoluteURLString(baseURLStr, urlStr);
        return getNormalisedURLString(absoluteURLStr);
    }

    /**
     * Compares dot-separated versions and returns -1, 0 or 1. It skips equal leading parts, then
     * compares the first differing pair as integers, so "1.10" is greater than "1.9". When one
     * version runs out first, the longer one is greater: "1.2.0" beats "1.2". A differing part
     * must parse as an integer, or Integer.valueOf throws NumberFormatException.
     */
    public static int versionCompare(String from, String to) {
        String[] f = from.split("\\.");
        String[] t = to.split("\\.");

        int i = 0;
        for (; i < f.length && i < t.length && f[i].equals(t[i]); ++i) {
            // This empty loop is deliberate. Forward the index...
        }

        if (i < f.length && i < t.length) {
            return Integer.signum(Integer.valueOf(f[i]).compareTo(Integer.valueOf(t[i])));
        }

        return Integer.signum(f.length - t.length);
    }

    /**
     * Reads Android resources only, ignoring localizedOverrides; returns "" when no string
     * resource has that name.
     */
    public static String getNamedString(String name) {
        int stringResource = App.getContext().getResources().getIdentifier(name, "string", App.getContext().getPackageName());

        if (stringResource == 0) {
            return "";
        }

        return App.getContext().getString(stringResource);
    }

    /**
     * When not empty, this map replaces resource lookup for every localisable string, keyed by
     * resource entry name.
     */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    public static String getNamedLocalisableString(String name) {
        // When overrides exist, a name missing from the map gives "" and does not fall back to
        // resources.
        if (!localizedOverrides.isEmpty()) {
            String s = localizedOverrides.get(name);
            if (s != null) {
                return s;
            }
        }
        else {
            int stringResource = App.getContext().getResources().getIdentifier(name, "string", App.getContext().getPackageName());
            if (stringResource != 0) {
                return App.getContext().getString(stringResource);
            }
        }
        return "";
    }

    public static String getNamedLocalisableString(String name, Object... args) {
        return format(
                getNamedLocalisableString(name),
                args
        );
    }

    public static String getNamedLocalisableStringWithSubstitutions(String name, ICallableWith<String, String> callableWith) {
        return stringWithSubstitutions(
                getNamedLocalisableString(name),
                (s) -> callableWith.call(s)
        );
    }

    /**
     * HTML escaping is off, so substituted values are inserted verbatim. A template that fails to
     * compile or execute is logged and gives "".
     */
    public static String stringWithSubstitutions(String string, Mustache.CustomContext mustacheCallback) {
        String result = "";
        try {
            Template template = Mustache.compiler().escapeHTML(false).compile(string);
            result = template.execute(mustacheCallback);
        }
        catch (MustacheException e) {
            App.getLog().w("StringUtils failed to substitute string '%s' - %s", string, e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Without overrides, Android formats the resource itself using the context's locale.
     */
    public static String getLocalisableString(int stringId, Object... args) {
        if (!localizedOverrides.isEmpty()) {
            return format(
                    getNamedLocalisableString(stringName(stringId)),
                    args
            );
        }
        else {
            return App.getContext().getString(stringId, args);
        }
    }

    /**
     * When overrides exist, numbers and other locale-sensitive fields are formatted with English
     * conventions; otherwise Android formats the resource.
     */
    public static String getEnglishFormattedLocalisableString(int stringId, Object... args) {
        if (!localizedOverrides.isEmpty()) {
            return String.format(Locale.ENGLISH, getNamedLocalisableString(stringName(stringId)), args);
        }
        else {
            return App.getContext().getString(stringId, args);
        }
    }

    public static String getLocalisableQuantityString(int stringId, Object... args) {
        return getLocalisableQuantityString(stringName(stringId), args);
    }

    /**
     * Uses ICU MessageFormat, so the string may hold plural or choice patterns keyed on the
     * arguments. A malformed pattern makes it return the raw string.
     */
    public static String getLocalisableQuantityString(String name, Object... args) {
        String string = getNamedLocalisableString(name);
        try {
            string = MessageFormat.format(string, args);
        } catch (IllegalArgumentException ignored) {
        }
        return string;
    }

    /**
     * Maps a resource id to its entry name, or to "" when there is no context or the id is
     * unknown.
     */
    private static String stringName(int stringId) {
        String name = "";
        if (App.getContext() != null) {
            try {
                name = App.getContext().getResources().getResourceEntryName(stringId);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return name;
    }

    private static String format(String string, Object...args) {
        return format(BoltBundle.activeBundle.preferredLocale, string, args);
    }

    private static String format(Locale locale, String string, Object[] args) {
        // With no arguments the string is returned as it is, so a literal "%" in it is never read
        // as a format specifier.
        if (args.length == 0) {
            return string;
        }

        try {
            // A mismatched specifier, such as "%d" given a string, is logged and the raw string is
            // returned.
            return String.format(locale, string, args);
        } catch (IllegalFormatException e1) {
            App.getLog().w("Illegal format for string '%s', returning unformatted.", string);
            return string;
        }
    }
}
