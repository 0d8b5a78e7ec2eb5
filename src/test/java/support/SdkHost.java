package support;

import android.app.Application;

import app.analytics.EventHandler;
import app.analytics.EventQueue;
import app.analytics.PayloadRouter;
import backend.BackendServer;

import com.gainsight.px.mobile.GainsightPX;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the SDK's tests: the backend stand-in and an SDK started against it.
 */
public class SdkHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public GainsightPX sdk;

    public SdkHost(String settings) throws Exception {
        server = new BackendServer();
        server.settings = settings;
    }

    /** Starts an SDK and waits until its settings are applied. */
    public GainsightPX start() {
        sdk = new GainsightPX(app, "test-api-key", server.url());
        GainsightPX started = sdk;
        Await.until("the settings", () -> started.settingsApplied);
        return sdk;
    }

    /** Flushes and waits for an uploaded event that matches. */
    public JSONObject received(String what, Predicate<JSONObject> match) {
        sdk.control(EventHandler.ControlCommand.Flush);
        Await.until(what, () -> server.events.stream().anyMatch(match));
        return server.events.stream().filter(match).findFirst().get();
    }

    /** Waits until the event queue's thread has done what it was given, an upload's answer included. */
    public static void settleQueue(GainsightPX sdk) {
        EventQueue queue = (EventQueue) ((PayloadRouter) sdk.handlers.get(0)).integrations.get(EventQueue.FACTORY.getName());
        AtomicBoolean done = new AtomicBoolean();
        queue.handler.post(() -> done.set(true));
        Await.until("the event queue", done::get);
    }

    public static Predicate<JSONObject> type(String type) {
        return event -> type.equals(event.optString("type"));
    }
}
