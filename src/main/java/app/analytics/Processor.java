/*
 * Abstract base that keeps the JSON object passed at construction; subclasses supply process,
 * which takes a logger and two files and returns a boolean.
 */
package app.analytics;

import com.gainsight.px.mobile.Logger;

import java.io.File;

import org.json.JSONObject;

public abstract class Processor {
    public JSONObject json;

    public Processor(JSONObject json, Listener listener) {
        this.json = json;
    }

    public static interface Listener {}

    public abstract boolean process(Logger log, File primaryFile, File secondaryFile);
}
