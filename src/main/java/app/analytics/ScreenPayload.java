package app.analytics;

import com.gainsight.px.mobile.ScreenEventData;

import java.util.Date;
import java.util.Map;

public class ScreenPayload extends BasePayload {

    /**
     * The payload stays null when screenEventData is null or has no entries, so no empty
     * "screenEventData" key is sent.
     */
    public ScreenPayload(String messageId, Date timestamp, Map<String, Object> context,
                  String aptrinsicId, String visitorId, String accountID, ScreenEventData screenEventData, boolean isAutotrack) {
        super(PayloadType.SCREEN, messageId, timestamp, context, aptrinsicId, visitorId, accountID, isAutotrack);

        PayloadMap payload = null;
        if (!SdkUtils.isEmptyMap(screenEventData)) {
            payload = new PayloadMap();
            payload.put("screenEventData", screenEventData);
        }
        setPayload(payload);
    }

    public static class ScreenPayloadBuilder extends PayloadBuilder {

        public ScreenEventData screenEvent;

        public ScreenPayloadBuilder() {
            super();
        }

        @Override
        public PayloadBuilder self() {
            return this;
        }

        @Override
        public BasePayload create(String messageId, Date timestamp, Map context, String aptrinsicId, String visitorId, String accountID, boolean autotrack) {
            // A screen name made only of whitespace counts as missing, the same as no event, and
            // both throw before any payload is built.
            if(screenEvent == null || SdkUtils.isBlank(screenEvent.screenName())){
                throw new NullPointerException("Name is required");
            }

            return new ScreenPayload(messageId, timestamp, context, aptrinsicId, visitorId, accountID, screenEvent, autotrack);
        }
    }

    @Override
    public String toString() {

        ScreenEventData screenEventData = null;
        if (getPayload() != null) {
            // Reads the data back under the same "screenEventData" key the constructor stored it
            // with.
            screenEventData = getPayload().getValueMap("screenEventData", ScreenEventData.class);
        }

        return "ScreenPayload{" +
                "payload=\"" + screenEventData.screenName() +
                "\"}";
    }
}
