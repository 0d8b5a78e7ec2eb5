/*
 * Builds an IDENTIFY event whose payload holds the supplied user and account. Builder.create
 * throws when both are empty. Otherwise it passes them, with the shared event fields, to the
 * constructor. The constructor puts only the non-null parts in the payload, and passes a null
 * payload when both are null.
 */
package app.analytics;

import com.gainsight.px.mobile.Account;
import com.gainsight.px.mobile.User;

import java.util.Date;
import java.util.Map;

/**
 * Identify event.
 */

public class IdentifyPayload extends Event {

    public IdentifyPayload(String messageId,
                    Date timestamp,
                    Map<String, Object> context,
                    String gainsightId,
                    String anonymousId,
                    String sessionId,
                    User user, Account account, boolean autoTracked) {
        super(EventType.IDENTIFY, messageId, timestamp, context, gainsightId, anonymousId, sessionId, autoTracked);
        // Created for the first non-null part, so a user alone or an account alone gets one map
        // holding just that part.
        EventContextMap eventContextMap = null;
        if (user != null) {
            eventContextMap = new EventContextMap();
            eventContextMap.setUser(user);
        }
        if (account != null) {
            if (eventContextMap == null) {
                eventContextMap = new EventContextMap();
            }
            eventContextMap.setAccount(account);
        }
        setPayload(eventContextMap);
    }

    @Override
    public String toString() {
        // Prints the value stored under aptrinsicId, labelled as gainsightId.
        return "IdentifyPayload{\"gainsightId=\"" + getString("aptrinsicId") + "\"}";
    }

    /**
     * Fluent API for creating {@link IdentifyPayload} instances.
     */
    public static class Builder extends EventBuilder {
        public User user;
        public Account account;

        @Override
        public Event create(String messageId,
                               Date timestamp,
                               Map context,
                               String gainsightId,
                               String anonymousId,
                               String sessionId,
                               boolean autoTracked) {

            // Throws when SdkUtils.isEmptyMap reports both user and account as empty, so at least
            // one must be set on the builder before create.
            if (SdkUtils.isEmptyMap(user) && SdkUtils.isEmptyMap(account)) {
                throw new NullPointerException("either user or account are required");
            }
            return new
                    IdentifyPayload(messageId, timestamp, context, gainsightId, anonymousId, sessionId, user, account, autoTracked);
        }

        @Override
        public EventBuilder self() {
            return this;
        }
    }
}
