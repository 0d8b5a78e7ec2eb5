/*
 * Wraps the project configuration map in read-only ValueMap views for its options, client,
 * tracking and tracking.autoTrack sections. Enabled state passes downward. getTracking hands the
 * client's enabled value to the tracking section, and getAutoTrack hands the tracking result to
 * the autoTrack section. Tracking and autoTrack are therefore on only when their own enabled key
 * and every level above are. ProjectSettingsFactory is the Cache subclass that builds instances
 * from raw maps.
 */
package app.analytics;

import android.content.Context;

import com.gainsight.px.mobile.ValueMap;

import java.util.Collections;
import java.util.Map;

public class ProjectSettings extends ValueMap
{
    public ProjectSettings(final Map<String, Object> map) {
        // Writes through this view throw UnsupportedOperationException.
        super(Collections.unmodifiableMap(map));
    }

    public Options getOptions() {
        return coerce(getNestedMap(this, "options", true), Options.class);
    }

    public ValueMap getClient() {
        return getNestedMap(this, "client", true);
    }

    public boolean isEnabled() {
        // A missing enabled key counts as enabled.
        return getClient().getBoolean("enabled", true);
    }

    public TrackingSettings getTracking() {
        final TrackingSettings tracking = coerce(getNestedMap(this, "tracking", true), TrackingSettings.class);
        // For example, client enabled false and tracking enabled true make the returned tracking
        // report disabled.
        tracking.setEnabled(this.isEnabled());
        return tracking;
    }
    
    public static class Options extends ValueMap
    {
        public Options(final Map<String, Object> map) {
            super(Collections.unmodifiableMap(map));
        }
    }

    public static class ClientSettings extends ValueMap
    {
        /**
         * Set from the parent level; isEnabled also needs the own enabled key, which defaults to
         * true.
         */
        public boolean enabledFlag = true;

        public ClientSettings(final Map<String, Object> map) {
            super(Collections.unmodifiableMap(map));
        }

        public boolean isEnabled() {
            return this.enabledFlag && this.getBoolean("enabled", true);
        }

        public void setEnabled(final boolean enabledFlag) {
            this.enabledFlag = enabledFlag;
        }
    }

    public static class TrackingSettings extends ValueMap {
        public boolean enabledFlag = true;

        public TrackingSettings(final Map<String, Object> map)
        {
            super(Collections.unmodifiableMap(map));
        }

        public ClientSettings getAutoTrack() {
            final ClientSettings autoTrack = coerce(getNestedMap(this, "autoTrack", true), ClientSettings.class);
            autoTrack.setEnabled(this.isEnabled());
            return autoTrack;
        }

        public void setEnabled(final boolean enabledFlag) {
            this.enabledFlag = enabledFlag;
        }

        public boolean isEnabled() {
            return this.enabledFlag && this.getBoolean("enabled", true);
        }
    }

    public static class ProjectSettingsFactory extends Cache
    {
        public ProjectSettingsFactory(final Context context, final ConfigDelegate configDelegate, final String apiKey) {
            // For example, apiKey "abc" gives the name "project-settings-plan-abc".
            super(context, configDelegate, "project-settings-plan-" + apiKey, apiKey, ProjectSettings.class);
        }

        @Override
        public ValueMap create(final Map map) {
            // Wraps the loaded raw map in a read-only ProjectSettings.
            return new ProjectSettings(map);
        }
    }
}
