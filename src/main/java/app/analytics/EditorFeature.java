/*
 * Shows a toast naming the current screen when two fingers are held still on a tracked activity.
 * onScreenEvent stores the latest screen data. Each activity gets a MultiTouchTracker whose
 * EditorListener reads that data back. Config updates and payloads have no effect.
 */
package app.analytics;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import app.gesture.window.TouchListener;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ScreenEventData;

public class EditorFeature
        extends EventHandler
{
    /**
     * Latest screen event, replaced on each onScreenEvent; null until the first one arrives.
     */
    public ScreenEventData screenData;

    public EditorFeature(final Logger logger, final PrefFlag configFlag) {
        super(logger.subLog("editor"), configFlag);
    }

    @Override
    public TouchListener createScreenTracker(final Activity activity, final SdkContext callback)
    {
        // Each call makes a new tracker, but all of them share this feature's screenData through
        // the listener.
        return new MultiTouchTracker(activity, new EditorListener(this));
    }

    @Override
    public void onConfigUpdate(final ProjectSettings data, final GainsightPX source)
    {
        // ignored.
    }

    @Override
    public void onPayload(final Event event)
    {
        // ignored.
    }

    @Override
    public void onScreenEvent(final ScreenEventData data)
    {
        screenData = data;
    }

    private static class EditorListener
            implements MultiTouchTracker.GestureCallback
    {
        private final EditorFeature feature;

        private EditorListener(final EditorFeature feature) {
            this.feature = feature;
        }

        /**
         * Shows the current screen name and class when the feature is enabled.
         */
        @Override
        public void onLongPress(final Activity activity) {
            // The flag is checked at press time, so toggling it affects trackers that already
            // exist.
            if (feature.enabledFlag.isEnabled()) {
                feature.logger.debug("Event Triggered");
                // Read once so name and class come from the same event. Null or empty values show
                // as "undefined"; for example, name "Home" with no class gives "Screen Name: Home"
                // then "Screen Class: undefined".
                final ScreenEventData data = feature.screenData;
                String screenName = null;
                String screenClass;
                if (data != null) {
                    screenName = data.screenName();
                    screenClass = data.screenClass();
                } else {
                    screenClass = null;
                }
                Toast.makeText(activity,
                        "Screen Name: " + (TextUtils.isEmpty(screenName) ? "undefined" : screenName) + "\nScreen Class: "
                        + (TextUtils.isEmpty(screenClass) ? "undefined" : screenClass), Toast.LENGTH_LONG).show();
            }
        }
    }
}
