/*
 * Pairs one touch event with a weak reference to the window's root view, and lazily finds the leaf
 * view whose on-screen visible area holds the touch's raw coordinates. Children are searched
 * topmost first, and the found view is cached weakly until it is collected.
 */
package app.gesture.window;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class TouchTarget {
    public final WeakReference<View> rootView;
    public final MotionEvent event;
    public WeakReference<View> cachedView;

    public TouchTarget(MotionEvent event, View view) {
        this.event = event;
        this.rootView = new WeakReference<>(view);
    }

    public View findTargetView() {
        if (cachedView == null || cachedView.get() == null) {
            View targetView = findViewAt(rootView.get(), (int) event.getRawX(), (int) event.getRawY(), 100);
            cachedView = new WeakReference<>(targetView);
        }
        return cachedView.get();
    }

    /**
     * Recursion stops and returns null once depth reaches 0. A group matches only through a
     * matching leaf, so a group covering the point with no matching child yields null.
     */
    public final View findViewAt(View view, int x, int y, int depth) {
        if (depth <= 0) return null;
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            // Later children draw on top, so walking backwards returns the topmost hit.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                View target = findViewAt(child, x, y, depth - 1);
                if (target != null) return target;
            }
        } else if (view != null) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (rect.contains(x, y)) {
                return view;
            }
        }
        return null;
    }
}
