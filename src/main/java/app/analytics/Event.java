/*
 * Event values live directly in the map this class extends: the first constructor writes the
 * shared fields under fixed keys, and the getters and setters read or replace entries such as
 * type, context and payload. Concrete EventBuilder subclasses collect the common fields and hand
 * them to create, which builds the matching event.
 */
package app.analytics;

import com.gainsight.px.mobile.ValueMap;

import java.util.Date;
import java.util.Map;

/**
 * Base event schema.
 * Contains the common elements of every events.
 */
public abstract class Event extends ValueMap {

    /**
     * Channel is always mobile for events built here. aptrinsicId is stored only when it is not
     * blank, and autoTracked only when it is true, so an absent key means blank or false.
     */
    public Event(EventType type, String messageId, Date timestamp, Map<String, Object> context, String aptrinsicId, String visitorId,
                 String sessionId, boolean autoTracked) {
        super.put("channel", Channel.mobile);
        super.put("type", type);
        super.put("messageId", messageId);
        // The timestamp is stored as the string that SdkUtils.formatDate returns, not as a Date.
        super.put("eventTimestamp", SdkUtils.formatDate(timestamp));
        super.put("context", context);
        if (!SdkUtils.isBlank(aptrinsicId))
            super.put("aptrinsicId", aptrinsicId);
        super.put("visitorId", visitorId);
        super.put("sessionId", sessionId);
        if (autoTracked)
            super.put("autoTracked", true);
    }

    /**
     * Creates an event from a map of values.
     *
     * @param map map of values
     */
    public Event(Map<String, Object> map) {
        super(map);
    }

    public EventType getType() {
        return getEnum(EventType.class, "type");
    }

    public EventContextMap getPayload() {
        return getValueMap("payload", EventContextMap.class);
    }

    @Override
    public ValueMap putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    /**
     * A null context removes the key instead of storing null, and setPayload below follows the
     * same rule.
     */
    public Event setContext(ValueMap context) {
        if (context == null)
            remove("context");
        else
            super.putValue("context", context);
        return this;
    }

    public Event setPayload(EventContextMap payload) {
        if (payload == null)
            remove("payload");
        else
            super.putValue("payload", payload);
        return this;
    }

    public static enum EventType {
        IDENTIFY,
        SCREEN,
        TAP,
        CUSTOM,
        SESSION_INITIALIZED,
        APP_INSTALLED,
        APP_OPENED,
        APP_BACKGROUNDED,
        APP_UPDATED,
        APP_UNINSTALLED,
        APP_CRASHED,
        ENGAGEMENT
    }

    public static enum Channel {
        browser, mobile, server
    }

    /**
     * B is the concrete builder type, which self returns so that build hands back that type rather
     * than the base class.
     */
    public static abstract class EventBuilder<P extends Event, B extends EventBuilder> {
        public String messageId;
        public Date timestamp;
        public Map<String, Object> context;
        public String serverId;
        public String visitorId;
        public String sessionId;
        public boolean autoTracked = false;

        /**
         * Marks the event as auto tracked before returning the builder itself. A builder never
         * passed through build keeps autoTracked false.
         */
        public B build() {
            this.autoTracked = true;
            return self();
        }

        public abstract B self();

        public abstract P create(String messageId,
                                 Date timestamp,
                                 Map<String, Object> context,
                                 String serverId,
                                 String visitorId,
                                 String sessionId,
                                 boolean autoTracked);
    }
}
