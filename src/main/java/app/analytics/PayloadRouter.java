/*
 * Routes events, control commands and activity lifecycle callbacks to integration tasks. Each
 * input becomes a QueueAction posted to the main thread, where dispatch runs it on every
 * integration in creation order and reports each run's duration to the stats collector.
 * Integrations are built from the factories on the first configuration update. Actions dispatched
 * before then wait in pending and are re-posted once the integrations exist. After Shutdown, post
 * drops actions, while onPayload posts through mainHandler directly.
 */
package app.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import app.gesture.window.TouchListener;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles multiple payloads.
 */
public class PayloadRouter extends EventHandler {

    /**
     * Runnables posted here run on the main thread without reaching handleMessage, so only a plain
     * Message sent to this handler throws AssertionError.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    };

    public Map<String, Task<?>> integrations;
    public List<Task.TaskFactory> factories;
    public final StatsCollector statsSender;
    /**
     * Actions dispatched before the integrations exist, kept in arrival order. It is null when
     * none are waiting.
     */
    public LinkedList<QueueAction> pending;
    public boolean stopped = false;

    public PayloadRouter(List<Task.TaskFactory> factories, Logger logger, PrefFlag flag, StatsCollector stats) {
        super(logger.subLog("analytics"), flag);
        this.factories = factories;
        this.statsSender = stats;
    }

    @Override
    public void onConfigUpdate(ProjectSettings config, GainsightPX gainsightPX) {
        // Once integrations exist, or when there are no factories, the new settings are passed on
        // as an action instead. With no factories, integrations stays null, so that action and
        // later ones are added to pending.
        if (integrations != null || SdkUtils.isEmptyCollection(factories)) {
            post(QueueAction.forConfiguration(config));
        } else {
            integrations = new LinkedHashMap<>(factories.size());
            for (int i = 0; i < factories.size(); i++) {
                Task.TaskFactory factory = factories.get(i);
                String name = factory.getName();
                Task integration = factory.createTask(config, gainsightPX);
                // A factory that returns null is skipped, so the map may hold fewer tasks than
                // there were factories.
                if (integration == null) {
                    logger.debug("Factory %s couldn't create integration.", factory);
                } else {
                    integrations.put(name, integration);
                }
            }
            factories = null; // clear factories
            if (!SdkUtils.isEmptyCollection(pending)) {
                // Queued actions are re-posted in their original order rather than run here, so
                // they run later on the main thread.
                for (final QueueAction action : pending) {
                    post(action);
                }
                pending = null;
            }
        }
    }

    @Override
    public void onPayload(Event ev) {
        logger.verbose("Running payload %s.", ev);

        // build operation
        final QueueAction action;
        switch (ev.getType()) {
            case IDENTIFY:
                action = QueueAction.forIdentify((IdentifyPayload) ev);
                break;
            case SCREEN:
                action = QueueAction.forScreen((ScreenPayload) ev);
                break;
            // Falls through after posting a session start action, so a SESSION_INITIALIZED event
            // is also handled as an inner payload. Both actions go to the same handler, so session
            // start is dispatched first.
            case SESSION_INITIALIZED: {
                final String sessionId = ev.getString("sessionId");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(QueueAction.forSessionStart(sessionId));
                    }
                });
                // FALLTHROUGH
            }
            case APP_INSTALLED:
            case APP_OPENED:
            case APP_UPDATED:
            case APP_BACKGROUNDED:
            case APP_UNINSTALLED:
            case APP_CRASHED:
                action = QueueAction.forInnerPayload((InnerPayload) ev);
                break;
            case TAP:
                action = QueueAction.forInnerPayload((InnerPayload) ev);
                break;
            case CUSTOM:
                action = QueueAction.forCustom((CustomPayload) ev);
                break;
            case ENGAGEMENT:
                action = QueueAction.forEngagement((EngagementPayload) ev);
                break;
            default:
                throw new AssertionError("unknown type " + ev.getType());
        }

        // run it async
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(action);
            }
        });
    }

    /**
     * Called from Runnables posted to the main handler. Each integration's run time is sent to the
     * stats handler as message 2 with a name and milliseconds pair, while the log shows
     * nanoseconds.
     */
    public void dispatch(QueueAction action) {
        if (integrations != null) {
            for (Map.Entry<String, Task<?>> e : integrations.entrySet()) {
                final String name = e.getKey();
                final Task<?> integration = e.getValue();
                long time = System.nanoTime();
                action.execute(name, integration);
                long delta = System.nanoTime() - time;
                long ms = TimeUnit.NANOSECONDS.toMillis(delta);
                statsSender.handler.sendMessage(statsSender.handler.obtainMessage(2,
                        new Pair<String, Long>(name, ms)));
                logger.debug("Ran %s on integration %s in %d ns.", action, name, delta);
            }
        } else {
            // Before the integrations exist, actions wait here until onConfigUpdate re-posts them.
            if (pending == null) {
                pending = new LinkedList<>();
            }
            pending.add(action);
        }
    }

    /**
     * Creates a factory that builds a {@link PayloadRouter}.
     *
     * @param factories task factories to create the integrations of the {@link PayloadRouter}
     * @return event handler factory
     */
    public static EventHandler.HandlerFactory factory(final List<Task.TaskFactory> factories) {
        return new EventHandler.HandlerFactory() {
            @Override
            public EventHandler create(ProjectSettings config, GainsightPX sdk) {
                // The settings passed to create are not used. The router starts without
                // integrations until onConfigUpdate builds them.
                return new PayloadRouter(factories, sdk.logger, sdk.enabledFlag, sdk.stats);
            }
        };
    }

    @Override
    public TouchListener createScreenTracker(Activity activity, EventHandler.SdkContext context) {
        return new GestureTracker(activity, context);
    }

    @Override
    public void onControl(ControlCommand command) {
        final QueueAction action;
        switch (command) {
            case Flush:
                action = QueueAction.FLUSH;
                break;
            case Reset:
                action = QueueAction.RESET;
                break;
            // Shutdown only sets the flag, and commands other than Flush and Reset post nothing.
            case Shutdown:
                stopped = true;
                return;
            default:
                return;
        }
        post(action);
    }

    @Override
    public void onActivityEvent(ActivityEvent event, Activity activity, Bundle bundle) {
        final QueueAction action;
        switch (event) {
            case ActivityCreated:
                action = QueueAction.forActivityCreated(activity, bundle);
                break;
            case ActivityStarted:
                action = QueueAction.forActivityStarted(activity);
                break;
            case ActivityResumed:
                action = QueueAction.forActivityResumed(activity);
                break;
            case ActivityPaused:
                action = QueueAction.forActivityPaused(activity);
                break;
            case ActivityStopped:
                action = QueueAction.forActivityStopped(activity);
                break;
            case ActivityDestroyed:
                action = QueueAction.forActivityDestroyed(activity);
                break;
            case ActivitySaveInstanceState:
                action = QueueAction.forActivitySaveInstanceState(activity, bundle);
                break;
            default:
                return;
        }
        post(action);
    }

    @Override
    public void onCustomEvent(String oldId, String newId) {
        // Posts only when the id changed, counting a change between null and non-null. For
        // example, null to "a" and "a" to null post, while null to null and "a" to "a" do not. The
        // action carries the old id.
        if ((oldId != null && !oldId.equals(newId)) || (oldId == null && newId != null)) {
            post(QueueAction.forNewId(oldId));
        }
    }

    /**
     * Once stopped, actions are dropped rather than queued. A failure to post is logged, not
     * thrown.
     */
    public void post(final QueueAction action) {
        if (stopped) {
            return;
        }
        try {
            // run it async
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(action);
                }
            });
        } catch (Throwable err) {
            logger.error(err, "Error during operation run");
        }
    }
}
