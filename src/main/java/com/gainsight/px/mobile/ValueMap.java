/*
 * Wraps a string-keyed map and reads its values through typed getters that convert strings and
 * numbers or fall back to a default. Every Map method forwards to the one delegate. Static helpers
 * turn plain nested maps into ValueMap subclasses through their (Map) constructor. The nested
 * Cache keeps one map in SharedPreferences as JSON and holds the parsed copy in memory after its
 * first read.
 */
package com.gainsight.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.ConfigDelegate;
import app.analytics.SdkUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of values with typed getters. It writes through to the map it is given, or to a new
 * LinkedHashMap.
 */
public class ValueMap implements Map<String, Object> {
    public final Map<String, Object> delegate;

    public ValueMap() {
        this.delegate = new LinkedHashMap<>();
    }

    public ValueMap(Map<String, Object> map) {
        this.delegate = SdkUtils.requireNonNull(map, "map");
    }

    /**
     * The map stored under key as a ValueMap, or an empty one when there is none. Never null.
     */
    public static ValueMap getNestedMap(Map<String, Object> map, String key, boolean emptyIfMissing) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof ValueMap) {
            return (ValueMap) value;
        }
        // A plain Map is wrapped; any other value, such as a String, null or a missing key, gives
        // a new empty map that is not put under key, so writes to it are not kept in map.
        return value instanceof Map ? new ValueMap((Map<String, Object>) value) : new ValueMap();
    }

    /**
     * The given map as an instance of clazz, made through its (Map) constructor.
     */
    public static <T extends ValueMap> T coerce(Object map, Class<T> clazz) {
        if (clazz.isInstance(map)) {
            return clazz.cast(map);
        }
        try {
            // Otherwise clazz needs a public constructor taking Map; a class without one, or an
            // argument that isn't a Map, ends in an AssertionError wrapping the reflective
            // failure.
            return clazz.getConstructor(Map.class).newInstance(map);
        } catch (Exception e) {
            throw new AssertionError("Could not create " + clazz.getSimpleName(), e);
        }
    }

    public ValueMap putValue(String key, Object value) {
        delegate.put(key, value);
        return this;
    }

    public String getString(String key) {
        Object value = get(key);
        // Non-string values are turned into text, so a stored 5 comes back as "5"; a missing key
        // gives null.
        return value == null || value instanceof String ? (String) value : String.valueOf(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings go through Boolean.parseBoolean, so "TRUE" is true and "yes" is false, not the
        // default; the default applies only to a missing key or another type.
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        // Narrowed from getLong, so a value outside int range keeps only its low 32 bits.
        return (int) getLong(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Parsing as a double lets "12.9" give 12 after truncation; text that is not a
                // number falls through to the default.
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public <T extends Enum<T>> T getEnum(Class<T> enumClass, String key) {
        Object value = get(key);
        if (enumClass.isInstance(value)) {
            return enumClass.cast(value);
        }
        // A string must match a constant name exactly, or Enum.valueOf throws
        // IllegalArgumentException; any other type gives null.
        return value instanceof String ? Enum.valueOf(enumClass, (String) value) : null;
    }

    public ValueMap getValueMap(String key) {
        return getValueMap(key, ValueMap.class);
    }

    public <T extends ValueMap> T getValueMap(String key, Class<T> clazz) {
        Object value = get(key);
        // Only Map values are converted, through coerce; anything else, including a missing key,
        // gives null, unlike getNestedMap.
        return value instanceof Map ? coerce(value, clazz) : null;
    }

    @Override public int size() { return delegate.size(); }
    @Override public boolean isEmpty() { return delegate.isEmpty(); }
    @Override public boolean containsKey(Object key) { return delegate.containsKey(key); }
    @Override public boolean containsValue(Object value) { return delegate.containsValue(value); }
    @Override public Object get(Object key) { return delegate.get(key); }
    @Override public Object put(String key, Object value) { return delegate.put(key, value); }
    @Override public Object remove(Object key) { return delegate.remove(key); }
    @Override public void putAll(Map<? extends String, ?> map) { delegate.putAll(map); }
    @Override public void clear() { delegate.clear(); }
    @Override public Set<String> keySet() { return delegate.keySet(); }
    @Override public Collection<Object> values() { return delegate.values(); }
    @Override public Set<Entry<String, Object>> entrySet() { return delegate.entrySet(); }
    @Override public boolean equals(Object o) { return o == this || delegate.equals(o); }
    @Override public int hashCode() { return delegate.hashCode(); }
    @Override public String toString() { return delegate.toString(); }

    /**
     * A value kept in SharedPreferences as JSON text, read back through create.
     */
    public abstract static class Cache {
        public final SharedPreferences prefs;
        public final ConfigDelegate configDelegate;
        public final String key;
        public ValueMap value;

        public Cache(Context context, ConfigDelegate configDelegate, String name, String key, Class<? extends ValueMap> type) {
            this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            this.configDelegate = configDelegate;
            this.key = key;
        }

        /**
         * The stored value, or null when nothing is stored or it can't be read.
         */
        public ValueMap get() {
            // The stored JSON is parsed once and then served from memory, so preference writes
            // made outside set are not seen.
            if (value == null) {
                String json = prefs.getString(key, null);
                if (json != null) {
                    try {
                        // A parse failure leaves value null, so the next get reads and parses the
                        // text again.
                        value = create(configDelegate.parse(json));
                    } catch (IOException ignored) {
                    }
                }
            }
            return value;
        }

        public void set(ValueMap newValue) {
            value = newValue;
            // The in-memory value changes at once, while apply writes the preferences
            // asynchronously.
            prefs.edit().putString(key, SdkUtils.toJson(newValue).toString()).apply();
        }

        /**
         * Subclasses build their own map type from the parsed map.
         */
        public abstract ValueMap create(Map map);
    }
}
