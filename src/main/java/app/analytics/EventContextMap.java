/*
 * Fluent builder for event context. Each setter stores one value under a fixed key and returns the
 * same map, so calls can be chained. User, account and custom event data are copied into
 * unmodifiable LinkedHashMaps, which keeps their insertion order and prevents edits through this
 * map. Screen, global context and engagement tracking data are stored as given. Every setter that
 * takes an object rejects null through requireNonNull.
 */
package app.analytics;

import com.gainsight.px.mobile.Account;
import com.gainsight.px.mobile.GlobalContextData;
import com.gainsight.px.mobile.ScreenEventData;
import com.gainsight.px.mobile.User;
import com.gainsight.px.mobile.ValueMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventContextMap extends ValueMap {

    public EventContextMap() {
        super();
    }

    /**
     * @param contentMap content to write into new {@link ValueMap}.
     */
    public EventContextMap(Map<String, Object> contentMap) {
        super(contentMap);
    }

    /**
     * Overridden only to narrow the return type for chaining.
     */
    @Override
    public EventContextMap putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    public EventContextMap setPreviousVersion(String version) {
        super.putValue("previousVersion", version);
        return this;
    }

    public EventContextMap setPreviousBuild(int build) {
        // The build number is stored as text: 42 becomes "42".
        super.putValue("previousBuild", String.valueOf(build));
        return this;
    }

    public EventContextMap setUser(User user) {
        SdkUtils.requireNonNull(user, "user");
        // The copy is taken at call time, so later changes to the user object do not appear here.
        super.putValue("user", Collections.unmodifiableMap(new LinkedHashMap<>(user)));
        return this;
    }

    public EventContextMap setAccount(Account account) {
        SdkUtils.requireNonNull(account, "account");
        super.putValue("account", Collections.unmodifiableMap(new LinkedHashMap<>(account)));
        return this;
    }

    public EventContextMap setCustomEventData(CustomEventData customEventData) {
        SdkUtils.requireNonNull(customEventData, "customEventData");
        super.putValue("customEventData", Collections.unmodifiableMap(new LinkedHashMap<>(customEventData)));
        return this;
    }

    public EventContextMap setScreenEventData(ScreenEventData screenEventData) {
        SdkUtils.requireNonNull(screenEventData, "screenEventData");
        // Stored by reference, unlike user, account and custom event data.
        super.putValue("screenEventData", screenEventData);
        return this;
    }

    public EventContextMap setGlobalContextData(GlobalContextData globalContextData) {
        SdkUtils.requireNonNull(globalContextData, "globalContextData");
        super.putValue("globalContextData", globalContextData);
        return this;
    }

    public EventContextMap setEngagementTrackingData(ValueMap engagementTrackingData) {
        SdkUtils.requireNonNull(engagementTrackingData, "engagementTrackingData");
        // Stored under the key engagementTracking.
        super.putValue("engagementTracking", engagementTrackingData);
        return this;
    }

    /**
     * Holds the name and properties of a custom event; setCustomEventData copies its entries into
     * the outer map.
     */
    public static class CustomEventData extends ValueMap {
        public CustomEventData() {
            super();
        }

        public CustomEventData(Map<String, Object> contentMap) {
            super(contentMap);
        }


        /**
         * Declared to return ValueMap, so a chain that uses it loses the CustomEventData type.
         */
        @Override
        public ValueMap putValue(String key, Object value) {
            super.putValue(key, value);
            return this;
        }

        public CustomEventData putName(String name) {
            super.putValue("name", name);
            return this;
        }

        public CustomEventData putProperties(Map<String, Object> properties) {
            SdkUtils.requireNonNull(properties, "properties");
            // Properties are copied into an unmodifiable map, so later edits to the caller's map
            // are not seen.
            super.putValue("properties", Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties)));
            return this;
        }

    }

}
