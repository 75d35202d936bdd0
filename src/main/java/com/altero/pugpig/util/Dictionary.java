/*
 * Wraps a LinkedHashMap whose setter drops null values, and flattens it to string pairs for
 * callers that need a plain map.
 */
package com.altero.pugpig.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string-keyed map of values, kept in insertion order. Setters take the value first and the key
 * second.
 */
public class Dictionary {

    /**
     * Package-visible so UserDefaults can hand this map straight to JSONObject when storing a
     * dictionary.
     */
    final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public void setObject(Object value, String key) {
        // A null value removes the key, so count() only counts keys that hold a value.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public int count() {
        return map.size();
    }

    /**
     * Every value as its string form. A null dictionary gives an empty map.
     */
    public static Map<String, String> toStringMap(Dictionary dictionary) {
        // A HashMap, so the insertion order kept in the dictionary is not kept here.
        Map<String, String> result = new HashMap<>();
        if (dictionary != null) {
            for (Map.Entry<String, Object> entry : dictionary.map.entrySet()) {
                // String.valueOf gives each value's toString(), such as "3" for the Integer 3.
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }
}
