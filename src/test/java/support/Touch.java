package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * A finger tapping the middle of a view, through the activity's window callback as Android does.
 */
public class Touch {
    public static void tap(Activity activity, View view) {
        press(activity, view, 0);
    }

    /** Held for holdMillis of the main looper's time before the finger lifts. */
    public static void press(Activity activity, View view, long holdMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + holdMillis + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
    }
}
