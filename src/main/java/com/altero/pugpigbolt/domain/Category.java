/*
 * Wraps one JSON category object and exposes its scheme, its term and every raw key. fromJSONArray
 * is the only way to build one, and it wraps each object entry of the array in order.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One entry of a "categories" array of a catalogue entry or story, for example
 * {"scheme": "http://schema.pugpig.com/attributes", "term": "Attributes", "private": "1"}.
 */
public class Category {
    public final String scheme;
    public final String term;
    private final JSONObject json;

    /**
     * Keeps the object itself rather than a copy, so fields() shows it as it is at call time.
     */
    private Category(JSONObject json) {
        this.json = json;
        this.scheme = JSONUtils.string(json, "scheme");
        this.term = JSONUtils.string(json, "term");
    }

    /**
     * Every key of the entry with its value.
     */
    public Map<String, Object> fields() {
        // A new map on each call, so callers may change it without touching the JSON, though
        // nested objects and arrays are still shared.
        Map<String, Object> fields = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A key holding JSON null maps to JSONObject.NULL, not to a Java null.
            fields.put(key, json.opt(key));
        }
        return fields;
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<Category> fromJSONArray(JSONArray array) {
        List<Category> categories = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for strings, numbers and null entries, which is how
                // they are skipped.
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    categories.add(new Category(json));
                }
            }
        }
        return categories;
    }
}
