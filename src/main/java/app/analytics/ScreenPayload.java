/*
 * Builds a screen-view event that carries screen event data. The builder's create rejects a
 * missing screen event or a blank screen name with a NullPointerException. It then hands the data
 * to the constructor, which stores it under screenEventData in an EventContextMap. toString reads
 * that entry back and shows only the screen name.
 */
package app.analytics;

import com.gainsight.px.mobile.ScreenEventData;

import java.util.Date;
import java.util.Map;

public class ScreenPayload extends Event {

    public ScreenPayload(String messageId, Date timestamp, Map<String, Object> context,
                  String aptrinsicId, String visitorId, String sessionId, ScreenEventData screenEventData, boolean isAutotrack) {
        super(EventType.SCREEN, messageId, timestamp, context, aptrinsicId, visitorId, sessionId, isAutotrack);

        EventContextMap payload = null;
        // Null or empty screen data sets the payload to null rather than to an empty map.
        if (!SdkUtils.isEmptyMap(screenEventData)) {
            payload = new EventContextMap();
            payload.put("screenEventData", screenEventData);
        }
        setPayload(payload);
    }

    public static class ScreenPayloadBuilder extends EventBuilder {

        public ScreenEventData screenEvent;

        public ScreenPayloadBuilder() {
            super();
        }

        @Override
        public EventBuilder self() {
            return this;
        }

        @Override
        public Event create(String messageId, Date timestamp, Map context, String aptrinsicId, String visitorId, String sessionId, boolean autotrack) {
            if(screenEvent == null || SdkUtils.isBlank(screenEvent.screenName())){
                throw new NullPointerException("Name is required");
            }

            return new ScreenPayload(messageId, timestamp, context, aptrinsicId, visitorId, sessionId, screenEvent, autotrack);
        }
    }

    @Override
    public String toString() {

        ScreenEventData screenEventData = null;
        // With no payload at all, the output reads payload="null".
        if (getPayload() != null) {
            screenEventData = getPayload().getValueMap("screenEventData", ScreenEventData.class);
        }

        return "ScreenPayload{" +
                "payload=\"" + (screenEventData != null ? screenEventData.screenName() : null) +
                "\"}";
    }
}
