/*
 * Converts JSON text into plain Java maps and lists by walking the org.json tree. Nested objects
 * become LinkedHashMaps, arrays become ArrayLists and JSONObject.NULL becomes null. GainsightPX
 * uses parse for fetched settings and toMap for engagement payloads.
 */
package app.analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON text from the server or the settings cache into plain maps and lists.
 */
public class ConfigDelegate {

    /**
     * Bad JSON and null text are both reported as an IOException, so callers handle them with
     * their other I/O failures; for example, parse(null) fails inside the JSONObject constructor.
     */
    public Map<String, Object> parse(String json) throws IOException {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            throw new IOException("Could not parse JSON: " + json, e);
        }
    }

    public static Map<String, Object> toMap(JSONObject json) {
        // A LinkedHashMap keeps the keys in the order that json.keys() returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    public static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // Values other than objects, arrays and NULL, such as strings, numbers and booleans, are
        // returned unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
