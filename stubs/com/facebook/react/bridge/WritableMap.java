// Stand-in for React Native (not served here): a map of values handed to JavaScript.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        // A missing key throws NullPointerException here, not React Native's NoSuchKeyException.
        return (Double) values.get(key);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public WritableMap getMap(String key) {
        return (WritableMap) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
