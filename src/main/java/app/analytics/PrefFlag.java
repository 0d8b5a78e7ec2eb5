/*
 * Reads a boolean from shared preferences on every isEnabled call and falls back to the given
 * default when the key is not stored, so a changed preference shows up on the next call.
 */
package app.analytics;

import android.content.SharedPreferences;

/**
 * Flag for enabling or disabling features.
 */
public class PrefFlag {
    public final SharedPreferences prefs;
    public final String key;
    public final boolean defaultValue;

    public PrefFlag(SharedPreferences preferences, String key, boolean def) {
        this.prefs = preferences;
        this.key = key;
        this.defaultValue = def;
    }

    public boolean isEnabled() {
        return prefs.getBoolean(key, defaultValue);
    }
}
