/*
 * Builds a CUSTOM event whose payload holds a customEventData map with the event name and
 * properties. Builder stores the name and properties, and create passes them, together with the
 * shared event fields, to the constructor. The constructor sets a payload only when a name or
 * properties are present.
 */
package app.analytics;

import java.util.Date;
import java.util.Map;

public class CustomPayload extends Event {

    public CustomPayload(String messageId, Date timestamp,
                          Map<String, Object> context, String gainsightId, String anonymousId, String sessionId,
                          String eventName, Map<String, Object> properties, boolean autoTracked) {
        super(EventType.CUSTOM, messageId, timestamp, context, gainsightId, anonymousId, sessionId, autoTracked);
        EventContextMap.CustomEventData customEventData = null;
        // The nested map is created lazily, so a blank name with null or empty properties leaves
        // the payload unset.
        if (!SdkUtils.isBlank(eventName)) {
            customEventData = new EventContextMap.CustomEventData();
            customEventData.putName(eventName);
        }
        if (!SdkUtils.isEmptyMap(properties)) {
            if (customEventData == null) {
                customEventData = new EventContextMap.CustomEventData();
            }
            customEventData.putProperties(properties);
        }
        if (customEventData != null) {
            setPayload(new EventContextMap().setCustomEventData(customEventData));
        }
    }

    @Override
    public String toString() {
        // Reads customEventData.name back from the payload, and prints null when no payload was
        // set.
        return "CustomPayload{event=\"" + (getPayload() != null ? getPayload().getValueMap("customEventData", EventContextMap.CustomEventData.class).getString("name") : null) + "\"}";
    }

    /**
     * Fluent API for creating {@link CustomPayload} instances.
     */
    public static class Builder extends EventBuilder {
        public String eventName;
        public Map<String, Object> properties;

        public Builder(String eventName) {
            // The name is checked here and again in create, because eventName is a public field
            // that can be changed after construction.
            this.eventName = SdkUtils.requireNonEmpty(eventName, "event");
        }

        @Override
        public Event create(String messageId,
                               Date timestamp,
                               Map context,
                               String gainsightId,
                               String anonymousId,
                               String sessionId,
                               boolean autoTracked) {
            // Fails for a name cleared or blanked through the public field since the builder was
            // made.
            SdkUtils.requireNonEmpty(eventName, "event");
            return new CustomPayload(messageId, timestamp, context, gainsightId, anonymousId, sessionId, eventName, properties, autoTracked);
        }

        @Override
        public EventBuilder self() {
            return this;
        }
    }
}
