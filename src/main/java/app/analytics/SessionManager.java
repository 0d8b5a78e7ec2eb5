/*
 * Keeps the session, visitor and server ids and persists them in shared preferences. getInstance
 * lazily creates one shared instance. getSessionId both reads and renews the session: every call
 * refreshes the last activity time, and a call made after more than the timeout starts a new
 * random session and tracks SESSION_INITIALIZED through the listener. applySessionSettings takes
 * the timeout and persistence from remote settings, and setServerId stores a new server id and
 * notifies every handler of the sdk.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Session manager is responsible for creating and managing session. It exposes method to get session id and get
 * notified of session start.
 * <p>
 * A session remains valid as long as it is accessed again within the timeout.
 */
public class SessionManager {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile SessionManager instance;

    public interface SessionListener {

    }

    public interface SessionFactory {

    }

    public static final SessionFactory FACTORY = new SessionFactory() {
        public SessionManager create(Context context, String token) {
            // Returns the same shared instance on every call after the first, so only the first
            // call's context and token are used.
            return getInstance(context, token);
        }
    };

    /**
     * 30 minutes expressed in seconds, that is 1800.
     */
    public static final long DEFAULT_SESSION_TIMEOUT = TimeUnit.MINUTES.toSeconds(30);

    public final Marker clock;
    public final SharedPreferences prefs;
    public String sessionId;
    public String visitorId;
    public String identifyId;
    public String serverId;
    public long lastActivityTime;
    public boolean persistent = true;
    public long timeoutMillis = TimeUnit.SECONDS.toMillis(DEFAULT_SESSION_TIMEOUT);
    public SessionListener listener;

    public static SessionManager getInstance(Context context, String token) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    SharedPreferences prefs = SdkUtils.getPrefs(context, token);
                    instance = new SessionManager(prefs, new Marker());
                }
            }
        }
        return instance;
    }

    public SessionManager(SharedPreferences prefs, Marker clock) {
        this.prefs = prefs;
        this.clock = clock;
        // 0 is what getSessionId reads as no session loaded yet.
        this.lastActivityTime = 0L;
        this.visitorId = prefs.getString("px-visitor-id", null);
        this.identifyId = this.prefs.getString("px-identify-id", null);
        this.serverId = this.prefs.getString("px-gainsight-id", null);
    }

    public void applySessionSettings(ProjectSettings config) {
        if (config == null)
            return;
        long timeout = timeoutMillis;
        boolean persist = persistent;
        ValueMap opts = ValueMap.getNestedMap(config, "session", true);
        // The remote timeout is in seconds and is converted to milliseconds, so 60 becomes 60000.
        // A timeout of 0 or less turns off expiry in getSessionId.
        if (opts.containsKey("timeout"))
            timeout = TimeUnit.SECONDS.toMillis(opts.getLong("timeout", DEFAULT_SESSION_TIMEOUT));
        persist = opts.getBoolean("persistence", persist);
        if (timeout != timeoutMillis || persist != persistent) {
            timeoutMillis = timeout;
            persistent = persist;
        }
    }

    public SessionManager setListener(SessionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stores the server assigned id carried by the given event and notifies the handlers when it changed.
     *
     * @param eventVm event values
     */
    public void setServerId(ValueMap eventVm) {
        if (eventVm.containsKey("aptrinsicId")) {
            String newId = eventVm.getString("aptrinsicId");
            // A missing, null or unchanged id does nothing. A new id is saved before the handlers
            // are told, and a handler that throws does not stop the others.
            if (newId != null && !newId.equals(serverId)) {
                String old = serverId;
                serverId = newId;
                prefs.edit().putString("px-gainsight-id", serverId).apply();
                if (listener != null) {
                    final String newServerId = serverId;
                    List<EventHandler> list = ((GainsightPX.SdkSessionListener) listener).sdk.handlers;
                    if (list != null) {
                        for (EventHandler h : list) {
                            try {
                                h.onCustomEvent(newServerId, old);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets current session id.
     */
    public String getSessionId() {
        String oldSessionId = sessionId;
        final long onResumeTime = System.currentTimeMillis();
        boolean isNewSession = false;

        // Saved session values are read back only on the first call, recognized by a null id and a
        // zero activity time, and only when persistence is on.
        if (persistent && sessionId == null && lastActivityTime == 0L) {
            // reload previous session timestamp and identifier
            sessionId = prefs.getString("px-session-id", null);
            lastActivityTime = prefs.getLong("px-session-timestamp", 0L);
            oldSessionId = sessionId;
        }

        // Expiry is measured from the previous call. With the 30 minute default, a call 31 minutes
        // after the last drops the id and starts a new session, while one at 29 minutes keeps it.
        // A restored timestamp of 0 always counts as expired.
        if (timeoutMillis > 0L && (onResumeTime - lastActivityTime > timeoutMillis)) {
            sessionId = null; // force session start tracking
        }

        final SharedPreferences.Editor persistor = persistent ? prefs.edit() : null;
        if (sessionId == null) {
            // The null check is repeated inside the lock so two threads racing here create only
            // one id.
            synchronized (this) {
                if (sessionId == null) {
                    isNewSession = true;
                    sessionId = UUID.randomUUID().toString();
                    if (persistent && persistor != null) {
                        persistor.putString("px-session-id", sessionId);
                    }
                }
            }
        }
        lastActivityTime = onResumeTime;
        // The event carries the previous id, whether restored or from memory, as oldSession when
        // one existed.
        if (isNewSession && listener != null) {
            // report the start of the new session
            GainsightPX.SdkSessionListener sessionListener = (GainsightPX.SdkSessionListener) listener;
            EventContextMap properties = new EventContextMap();
            if (oldSessionId != null) {
                properties.putValue("oldSession", oldSessionId);
            }
            InnerPayload.Builder builder = new InnerPayload.Builder();
            builder.type = Event.EventType.SESSION_INITIALIZED;
            sessionListener.sdk.track(builder.setProperties(properties));
        }
        // The timestamp is written on every call, together with any new session id, in a single
        // apply.
        if (persistent && persistor != null) {
            persistor.putLong("px-session-timestamp", lastActivityTime);
            persistor.apply();
        }
        return sessionId;
    }

    /**
     * Gets the current visitor id.
     * Visitor id is a persistent id that identifies one application installed on a device.
     */
    public String getVisitorId() {
        // Created once and saved, so the constructor reads it back after a restart.
        if (visitorId == null) {
            synchronized (this) {
                if (visitorId == null) {
                    visitorId = UUID.randomUUID().toString();
                    prefs.edit().putString("px-visitor-id", visitorId).apply();
                }
            }
        }
        return visitorId;
    }
}
