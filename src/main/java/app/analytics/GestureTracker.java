/*
 * Feeds each touch event to an Android GestureDetector and turns single taps and long presses into
 * TAP gestures, reported through the listener cast to the sdk's gesture context. onTouchEvent
 * stores the target before passing the event on, and the tap and long press callbacks later use
 * that stored target to find the touched view. The other detector callbacks do nothing.
 */
package app.analytics;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import app.gesture.window.TouchListener;
import app.gesture.window.TouchTarget;

import com.gainsight.px.mobile.GainsightPX;

/**
 * Dispatcher for gesture events.
 */
public class GestureTracker implements TouchListener, GestureDetector.OnGestureListener {

    /**
     * The target of the latest touch event. It is held after onTouchEvent returns, because the
     * detector reports a long press later, from its own handler.
     */
    public TouchTarget touchTarget;
    public final GestureDetector detector;
    public final EventHandler.SdkContext listener;

    public GestureTracker(Context context, EventHandler.SdkContext listener) {
        detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    @Override
    public String getName() {
        return GestureTracker.class.getSimpleName();
    }

    @Override
    public void onTouchEvent(TouchTarget target) {
        touchTarget = target;
        // With no listener the detector is never fed, so no tap or long press is reported.
        if (listener != null) {
            detector.onTouchEvent(target.event); // dispatch event as normal and get the callback
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (touchTarget != null) {
            if (listener != null) {
                // The view is looked up only once a tap is recognized, from the target stored by
                // the last onTouchEvent. A null view reports nothing.
                View v = touchTarget.findTargetView();
                if (v != null) {
                    ((GainsightPX.GestureContext) listener).onGesture(Event.EventType.TAP, v, e.getPointerCount());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (touchTarget != null) {
            if (listener != null) {
                // A long press is reported with the same TAP type as a single tap.
                View v = touchTarget.findTargetView();
                if (v != null) {
                    ((GainsightPX.GestureContext) listener).onGesture(Event.EventType.TAP, v, e.getPointerCount());
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onMenuItemSelected(int featureId, MenuItem item) {

    }
}
