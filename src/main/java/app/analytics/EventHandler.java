package app.analytics;

import android.app.Activity;
import android.os.Bundle;

import app.gesture.window.TouchListener;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ScreenEventData;

/**
 * Base class for handlers that receive the SDK's events, configuration updates,
 * control commands and activity lifecycle signals.
 */
public abstract class EventHandler {

    /**
     * Creates a handler from the project settings and the SDK instance.
     */
    public interface HandlerFactory {
        EventHandler create(ProjectSettings config, GainsightPX gainsightPX);
    }

    public interface SdkContext {
    }

    /**
     * Control commands passed to handlers.
     */
    public enum ControlCommand {
        Flush,
        Reset,
        Shutdown
    }

    /**
     * Activity lifecycle events passed to handlers.
     */
    public enum ActivityEvent {
        ActivityCreated,
        ActivityStarted,
        ActivityResumed,
        ActivityPaused,
        ActivityStopped,
        ActivitySaveInstanceState,
        ActivityDestroyed
    }

    /**
     * Both are kept in public fields for subclasses to use.
     */
    public EventHandler(Logger logger, PrefFlag enabledFlag) {
        this.logger = logger;
        this.enabledFlag = enabledFlag;

    }

    /**
     * Subclasses must handle configuration updates and every event. All other callbacks default to
     * no-ops.
     */
    public abstract void onConfigUpdate(ProjectSettings projectSettings, GainsightPX gainsightPX);

    public abstract void onPayload(Event event);

    /**
     * @param cmd - control command to execute
     */
    public void onControl(ControlCommand cmd) {

    }

    /**
     * Returns a screen tracker for the activity, or null if this handler provides none.
     */
    public TouchListener createScreenTracker(Activity activity, SdkContext sdkContext) {
        // A null result means this handler does no screen tracking for the activity.
        return null;
    }

    /**
     * @param activityEvent - activity lifecycle event that was processed
     */
    public void onActivityEvent(ActivityEvent activityEvent, Activity activity, Bundle savedInstanceState) {
    }

    public void onReset() {

    }

    public void onCustomEvent(String event, String jsonProperties) {
        // noop
    }

    /**
     * @param screenEventData Screen data
     */
    public void onScreenEvent(ScreenEventData screenEventData) {
        // noop
    }

    public Logger logger;
    public PrefFlag enabledFlag;
}
