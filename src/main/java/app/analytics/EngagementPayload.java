/*
 * Builds an engagement event whose payload is tracking data taken from a JSON execution record and
 * a caller-supplied map. The builder reads the engagementPayload object and its content, copies
 * step and survey payloads and the tracking type from the map, and stores the result. create then
 * passes that map to the EngagementPayload constructor, which wraps it in an EventContextMap as
 * engagement tracking data. Without an engagementPayload object, the builder's payload stays null.
 */
package app.analytics;

import com.gainsight.px.mobile.ValueMap;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class EngagementPayload extends Event {
    public EngagementPayload(String messageId, Date timestamp, Map<String, Object> context,
                  String aptrinsicId, String visitorId, String sessionId, ValueMap payload, boolean autoTracked) {
        super(EventType.ENGAGEMENT, messageId, timestamp, context, aptrinsicId, visitorId, sessionId, autoTracked);

        // A null payload leaves the event's payload unset.
        if(payload != null) {
            EventContextMap payloadMap = new EventContextMap();
            payloadMap.setEngagementTrackingData(payload);
            setPayload(payloadMap);
        }
    }


    public static class EngagementPayloadBuilder extends EventBuilder {
        public ValueMap payload;

        public EngagementPayloadBuilder(JSONObject json,  Map<String, Object> payload) {
            super();

            if (json != null && json.optJSONObject("engagementPayload") != null) {
                JSONObject bannerPayload = json.optJSONObject("engagementPayload");
                JSONObject contentJsonObject = bannerPayload.optJSONObject("content");
                if (contentJsonObject == null) {
                    // Without a "content" object, contentType and contentId are empty.
                    contentJsonObject = new JSONObject();
                }

                String contentType = contentJsonObject.optString("contentType");

                ValueMap map = new ValueMap();
                // payload must be non-null here, because it is read without a check. Step and
                // survey entries are copied only when present, while trackingType is put
                // unconditionally, even as null.
                if(payload.get("stepPayload") != null){
                    map.put("stepPayload",payload.get("stepPayload"));
                }
                if(payload.get("surveyPayload") != null){
                    map.put("surveyPayload",payload.get("surveyPayload"));
                }
                map.put("trackingType", payload.get("trackingType"));
                map.put("engagementId", bannerPayload.optString("engagementId"));
                map.put("contentId", contentJsonObject.optString("id"));
                map.put("contentType", contentType);
                // The opt accessors supply defaults for missing keys, so these entries exist even
                // when the JSON lacks them. accountId, by contrast, is added only when the key is
                // present.
                map.put("executionDate", json.optLong("executionTimestamp"));
                map.put("executionId", json.optString("executionId"));
                map.put("contentLocale", json.optString("contentLocale"));

                if (json.has("accountId")) {
                    map.put("accountId", json.optString("accountId"));
                }

                this.payload = map;
            }
        }

        @Override
        public EventBuilder self() {
            return this;
        }

        @Override
        public Event create(String messageId, Date timestamp, Map context, String aptrinsicId, String visitorId, String sessionId, boolean autotrack) {
            return new EngagementPayload(messageId, timestamp, context, aptrinsicId, visitorId, sessionId, this.payload, autotrack);
        }
    }
}
