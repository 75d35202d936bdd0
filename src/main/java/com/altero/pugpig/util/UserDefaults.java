/*
 * Wraps one SharedPreferences object held in a static field, so every instance reads and writes
 * the same store. Scalars map onto the typed preference calls, while lists and dictionaries go
 * through org.json text, written by setObject and parsed back by stringsForKey and
 * stringKeyValueDictionaryForKey. Every write opens a fresh editor and applies only its own
 * change.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Typed access to the app's "BoltUserDefaults" preferences, which App.init assigns to settings.
 * Lists are stored as JSON arrays and dictionaries as JSON objects, so their order and values
 * survive a restart. Each setter is visible to readers at once; synchronize() waits until it is
 * on disk.
 */
public class UserDefaults {

    /**
     * Must be assigned before any method here or DeviceIdentity is called.
     */
    public static SharedPreferences settings;

    public boolean boolForKey(String key) {
        return boolForKeyWithDefault(key, false);
    }

    public boolean boolForKeyWithDefault(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void setBool(boolean value, String key) {
        settings.edit().putBoolean(key, value).apply();
    }

    public int intForKey(String key) {
        // A missing key reads as 0, as it does in longForKey.
        return settings.getInt(key, 0);
    }

    public void setInt(int value, String key) {
        settings.edit().putInt(key, value).apply();
    }

    public long longForKey(String key) {
        return settings.getLong(key, 0L);
    }

    public void setLong(long value, String key) {
        settings.edit().putLong(key, value).apply();
    }

    /**
     * Stores a Dictionary as a JSON object and a collection as a JSON array; any other value is
     * stored as its string form. Null removes the key.
     */
    public void setObject(Object value, String key) {
        if (value == null) {
            remove(key);
            return;
        }

        String stored;
        if (value instanceof Dictionary) {
            // JSONObject copies the map's entries, so a Dictionary holding "a" to 1 is stored as
            // {"a":1}.
            stored = new JSONObject(((Dictionary) value).map).toString();
        } else if (value instanceof Collection) {
            stored = new JSONArray((Collection<?>) value).toString();
        } else {
            // Any other value keeps only its text, so an Integer 5 is stored as the string "5",
            // and reading that key with intForKey throws ClassCastException.
            stored = String.valueOf(value);
        }
        settings.edit().putString(key, stored).apply();
    }

    /**
     * Null when the key is missing or does not hold a list.
     */
    public ArrayList<String> stringsForKey(String key) {
        // A key written by setBool, setInt or setLong does not hold a string, and getString on it
        // throws ClassCastException.
        String stored = settings.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Any JSONException while reading, such as text that is not an array, yields null
            // rather than a partial list.
            JSONArray array = new JSONArray(stored);
            ArrayList<String> strings = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
            return strings;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Every value comes back as a string. Null when the key is missing or does not hold a
     * dictionary.
     */
    public Dictionary stringKeyValueDictionaryForKey(String key) {
        String stored = settings.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Dictionary dictionary = new Dictionary();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                dictionary.setObject(json.getString(name), name);
            }
            return dictionary;
        } catch (JSONException e) {
            return null;
        }
    }

    public void remove(String key) {
        settings.edit().remove(key).apply();
    }

    /**
     * Blocks until every earlier change has been written to disk.
     */
    public void synchronize() {
        // commit() writes on the calling thread, so this blocks whichever thread calls it, the
        // main thread included.
        settings.edit().commit();
    }
}
