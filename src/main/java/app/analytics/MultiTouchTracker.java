/*
 * Watches touch events for two fingers held still and reports the hold through GestureCallback.
 * When the second finger goes down, message 2 is scheduled on a main-looper Handler five seconds
 * later. A third finger, movement beyond touch slop while unmoved, any finger lifting, or a cancel
 * removes that message. Down positions are kept per pointer id in pointers, and moved records
 * whether slop was exceeded in the current gesture.
 */
package app.analytics;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.gesture.window.TouchListener;
import app.gesture.window.TouchTarget;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Tracker of multi-touch gestures.
 *
 * Long press (5s): 2 fingers held on screen without moving.
 */
public class MultiTouchTracker implements TouchListener
{
    public final GestureCallback listener;
    /**
     * Held weakly so the tracker does not keep the activity alive; the callback can then receive
     * null.
     */
    public final WeakReference<Activity> activityRef;
    public final long longPressTimeout = TimeUnit.SECONDS.toMillis(5);
    public final int touchSlop;
    /**
     * Entries are added on each down and removed only when ACTION_UP clears the map, so its size
     * counts every finger seen in the gesture.
     */
    public final SparseArray<PointF> pointers = new SparseArray<PointF>();
    public boolean moved = false;

    public Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
        @Override
        public boolean handleMessage(final Message msg) {
            // Only message 2 is handled, and only when a callback exists.
            if (msg.what == 2 && listener != null) {
                listener.onLongPress(activityRef.get());
            }
            return false;
        }
    });

    public MultiTouchTracker(final Activity activity, final GestureCallback callback) {
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = callback;
    }

    @Override
    public String getName() {
        return MultiTouchTracker.class.getSimpleName();
    }

    @Override
    public void onTouchEvent(final TouchTarget touchTarget) {
        switch (touchTarget.event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                final MotionEvent event = touchTarget.event;
                final int actionIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(actionIndex);
                // An empty map means a new gesture starts, so the movement flag is reset.
                if (this.pointers.size() == 0) {
                    this.moved = false;
                }
                this.pointers.put(pointerId, new PointF(event.getX(actionIndex), event.getY(actionIndex)));
                final int pointerCount = event.getPointerCount();
                // getPointerCount includes the finger just put down: the second finger schedules
                // the hold, and a third or more cancels it.
                if (pointerCount == 2) {
                    this.handler.sendEmptyMessageDelayed(2, this.longPressTimeout);
                    return;
                }
                if (pointerCount > 2) {
                    this.handler.removeMessages(2);
                    return;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final MotionEvent event = touchTarget.event;
                // Distances are checked only until movement is first found. For example, down at
                // (100,100) and now at (106,108) gives a distance of 10, which counts as moved
                // with a slop of 8.
                if (!this.moved) {
                    for (int pointerCount = event.getPointerCount(), i = 0; i < pointerCount; ++i) {
                        final PointF down = this.pointers.get(event.getPointerId(i));
                        final PointF current = new PointF(event.getX(i), event.getY(i));
                        if (Math.sqrt(Math.pow(down.x - current.x, 2.0) + Math.pow(down.y - current.y, 2.0)) > this.touchSlop) {
                            this.moved = true;
                            this.handler.removeMessages(2);
                        }
                    }
                    return;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Any lift or cancel when other than two fingers were recorded marks the gesture
                // as moved.
                if (this.pointers.size() != 2) {
                    this.moved = true;
                }
                if (touchTarget.event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The last finger up resets all state for the next gesture; other lifts and
                    // cancel only drop the pending message.
                    this.pointers.clear();
                    this.moved = false;
                    this.handler.removeMessages(2);
                    return;
                }
                this.handler.removeMessages(2);
                return;
            }
        }
    }

    @Override
    public void onMenuItemSelected(final int featureId, final MenuItem item) {
    }

    public interface GestureCallback
    {
        void onLongPress(final Activity activity);
    }
}
