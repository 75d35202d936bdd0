/*
 * Wraps org.json access in helpers that log or swallow JSONException and mostly return empty
 * objects, empty arrays, empty strings or caller defaults instead of throwing. Call sites can
 * therefore chain lookups without checks. String readers treat a missing key and a JSON null
 * alike, and integer reads go through the same string path. The converters walk arrays by index
 * into new lists or sets, while put and insert change the passed object or array in place.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {

    /**
     * A null input, or a failure while copying, gives an empty object. The copy lists every
     * top-level name the source holds.
     */
    public static JSONObject clone(JSONObject o) {
        if (o != null) {
            List<String> names = new ArrayList<>();
            Iterator<String> keys = o.keys();
            while(keys.hasNext()) {
                names.add(keys.next());
            }

            try {
                return new JSONObject(o, names.toArray(new String[]{}));
            } catch (JSONException e) {}
        }

        return new JSONObject();
    }

    /**
     * Only the first JSON value in the text is read. A quoted string comes back unescaped, while a
     * number, boolean, object, array or JSON null gives null.
     */
    public static String unstringifyRawString(String rawString) {
        // Null return means either no JSON was passed in (null) or multiple strings were found (returns JSONArray, non-string rawString)
        // Passing in non-JSON will cause it to be returned directly
        try {
            Object nextValue = new JSONTokener(rawString).nextValue();

            if (nextValue instanceof String)
                return (String)nextValue;
        } catch (JSONException e) {}

        return null;
    }

    public static JSONObject parse(String jsonString) {
        try {
            // A null string gives an empty object without logging anything.
            return jsonString != null ? new JSONObject(jsonString) : new JSONObject();
        } catch (JSONException e) {
            // Only the first 128 characters of the bad input are logged, keeping log lines short.
            App.getLog().w("parse error: %s (%s...)", e.getLocalizedMessage(), jsonString.substring(0, Math.min(jsonString.length(), 128)));
        }

        return new JSONObject();
    }

    public static JSONArray parseArray(String jsonString) {
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            App.getLog().w("parse error: %s (%s...)", e.getLocalizedMessage(), jsonString.substring(0, Math.min(jsonString.length(), 128)));
        }

        return new JSONArray();
    }

    /**
     * The fallback empty object is not attached to o, so writing to it does not change o.
     */
    public static JSONObject optJSONObject(JSONObject o, String name) {
        JSONObject result = o.optJSONObject(name);

        return result != null ? result : new JSONObject();
    }

    public static JSONArray optJSONArray(JSONObject o, String name) {
        JSONArray result = o.optJSONArray(name);

        return result != null ? result : new JSONArray();
    }

    /**
     * Does the same lookup as optJSONObject and never throws JSONException; a missing or
     * non-object value gives a new, detached empty object.
     */
    public static JSONObject getJSONObject(JSONObject o, String name) {
        JSONObject result = o.optJSONObject(name);

        return result != null ? result : new JSONObject();
    }

    /**
     * An index out of range, or an element that is not an array, is logged and gives an empty
     * array.
     */
    public static JSONArray getJSONArray(JSONArray a, int index) {
        try {
            return a.getJSONArray(index);
        } catch (JSONException e) {
            App.getLog().w("Get json array error: %s", e.getLocalizedMessage());
        }

        return new JSONArray();
    }

    public static ArrayList<String> getStringArrayList(JSONArray a) {
        ArrayList<String> arrayList = new ArrayList<>();

        if (a != null) {
            for (int i = 0; i < a.length(); i++)
                arrayList.add(a.optString(i));
        }

        return arrayList;
    }

    public static ArrayList<Object> getObjectArrayList(JSONArray a) {
        ArrayList<Object> arrayList = new ArrayList<>();

        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                try {
                    // An element whose get throws is skipped, so later list positions can differ
                    // from the array's indices.
                    arrayList.add(a.get(i));
                } catch (JSONException e) {
                    // Suppress exception, continue with next object
                }
            }
        }

        return arrayList;
    }

    public static String string(JSONObject o, String key, String defaultString) {
        // isNull is true for both a missing key and a JSON null, so both give the default. Other
        // values go through optString, so {"n":5} reads as "5".
        if (o != null && !o.isNull(key))
            return o.optString(key, defaultString);

        return defaultString;
    }

    public static String string(JSONObject o, String key) {
        return string(o, key, "");
    }

    private static String string(JSONArray a, int index, String defaultString) {
        // Bounds are checked before isNull, so any out-of-range index, including a negative one,
        // gives the default.
        if (a != null && index >= 0 && index < a.length() && !a.isNull(index))
            return a.optString(index, defaultString);

        return defaultString;
    }

    public static String string(JSONArray a, int index) {
        return string(a, index, "");
    }

    /**
     * Because the value is read as text, both 42 and "42" give 42. A value of 4.5 reads as "4.5",
     * fails parseInt, and gives the default.
     */
    public static int integer(JSONObject o, String key, int defaultValue) {
        String stringValue = string(o, key, null);

        if (stringValue != null) {
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A null object is ignored, and any put that throws JSONException is dropped without notice.
     */
    public static void put(JSONObject o, String name, Object value) {
        if (o != null) {
            try {
                o.put(name, value);
            } catch (JSONException e) {}
        }
    }

    public static void put(JSONArray a, int i, Object value) {
        try {
            a.put(i, value);
        } catch (JSONException e) {}
    }

    /**
     * Rebuilds a in place with o inserted at targetIndex. [A,B,C] with index 1 becomes [A,o,B,C],
     * and with index 10 becomes [A,B,C,o]. Elements are read with optJSONObject, so any that are
     * not objects are written back as null. A negative index throws from list.add.
     */
    public static void insert(JSONArray a, JSONObject o, int targetIndex) {
        List<JSONObject> list = new ArrayList<>();

        for(int i = 0; i < a.length(); i++)
            list.add(a.optJSONObject(i));

        if (targetIndex > list.size())
            list.add(o);
        else
            list.add(targetIndex, o);

        // Overwrites slots 0 to size-1; the final put extends the array by one.
        try {
            for (int i = 0; i < list.size(); i++)
                a.put(i, list.get(i));
        } catch (JSONException e) {
            // Suppress any exceptions
        }
    }

    public static String[] toStringArray(JSONArray a) {
        return toStringArray(a, null);
    }

    /**
     * When exceptionMessage is null, elements for which optString gives null are skipped.
     * Otherwise the first such element throws IllegalArgumentException with that message, and no
     * array is returned.
     */
    public static String[] toStringArray(JSONArray a, String exceptionMessage) {
        List<String> list = new ArrayList<>();

        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                String itemString = a.optString(i, null);

                if (itemString != null)
                    list.add(itemString);
                else
                    if (exceptionMessage != null)
                        throw new IllegalArgumentException(exceptionMessage);
            }
        }

        return list.toArray(new String[]{});
    }

    /**
     * The array must not be null here. Empty strings are dropped, duplicates collapse, and input
     * order is not kept.
     */
    public static Set<String> toStringSet(JSONArray a) {
        Set<String> strings = new HashSet<>();

        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i);

            if (!TextUtils.isEmpty(s))
                strings.add(s);
        }

        return strings;
    }

    /**
     * Keeps first-seen order and drops empty strings and repeats, so ["b","a","b",""] gives [b,
     * a]. A null array gives an empty set.
     */
    public static LinkedHashSet<String> toLinkedHashSet(JSONArray a) {
        LinkedHashSet<String> strings = new LinkedHashSet<>();

        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i);

                if (!TextUtils.isEmpty(s))
                    strings.add(s);
            }
        }

        return strings;
    }

    /**
     * A null object and an object with no keys both count as empty.
     */
    public static boolean isEmpty(JSONObject jsonObject) {
        return jsonObject == null || jsonObject.length() == 0;
    }
}
