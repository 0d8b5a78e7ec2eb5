/*
 * Builds events of a caller-chosen type whose payload is a copy of a plain map; the second
 * constructor wraps an existing event map directly. Builder.setProperties takes an unmodifiable
 * snapshot of the given map. create passes that snapshot, with the type and the shared event
 * fields, to the first constructor.
 */
package app.analytics;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class InnerPayload extends Event {

    public InnerPayload(EventType type, String messageId, Date timestamp,
                         Map<String, Object> context, String gainsightId, String anonymousId, String sessionId,
                         Map<String, Object> payload, boolean autoTracked) {
        super(type, messageId, timestamp, context, gainsightId, anonymousId, sessionId, autoTracked);
        // A null or empty map leaves the payload unset rather than storing an empty context map.
        if(!SdkUtils.isEmptyMap(payload)) {
            EventContextMap eventContextMap = new EventContextMap();
            eventContextMap.putAll(payload);
            setPayload(eventContextMap);
        }
    }

    public InnerPayload(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String toString() {
        return "InnerPayload{type=\"" + getType() + "\"}";
    }

    /**
     * Fluent API for creating {@link InnerPayload} instances.
     */
    public static class Builder extends EventBuilder {
        public EventType type;
        public Map<String, Object> properties;

        /**
         * Copying into a LinkedHashMap keeps the entry order and detaches the builder from later
         * changes to the argument. The unmodifiable wrapper blocks changes made through
         * properties.
         */
        public Builder setProperties(EventContextMap properties) {
            SdkUtils.requireNonNull(properties, "payload");
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
            return this;
        }

        @Override
        public Event create(String messageId,
                               Date timestamp,
                               Map context,
                               String gainsightId,
                               String anonymousId,
                               String sessionId,
                               boolean autoTracked) {
            Map<String, Object> propertiesMap
                    = SdkUtils.isEmptyMap(properties) ? Collections.<String, Object>emptyMap() : properties;
            // Called after properties are read and before the event is constructed.
            build();
            return new InnerPayload(type, messageId, timestamp, context, gainsightId, anonymousId, sessionId,
                    propertiesMap, autoTracked);
        }

        @Override
        public EventBuilder self() {
            return this;
        }
    }
}
