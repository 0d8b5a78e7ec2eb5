/*
 * Stands in for an activity's window callback by capturing the callback the window held at
 * construction and forwarding every Window.Callback method to it. With no captured callback,
 * methods return false or null, or do nothing. Touch dispatch and menu-item selection are also
 * passed to the registered TouchListeners first, but only while the tracker is enabled. Listener
 * exceptions are swallowed so observers cannot block delivery. Touch listeners receive a
 * TouchTarget rooted at the decor view.
 */
package app.gesture.window;

import app.analytics.PrefFlag;

import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WindowCallbackWrapper implements Window.Callback {
    /**
     * The callback the window had when this wrapper was built. It stays null if the activity or
     * its window was null, and every method then returns its default.
     */
    public Window.Callback delegate;
    /**
     * Held weakly so this wrapper does not keep the activity reachable.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * Notified in insertion order; a listener added twice is called twice per event.
     */
    public final List<TouchListener> listeners;
    /**
     * Must not be null, since touch and menu dispatch call it unconditionally. It gates only
     * listener notification, because forwarding to the delegate happens either way.
     */
    public final PrefFlag tracker;

    /**
     * Captures whatever callback the window holds at this moment, so order matters: building it
     * after another wrapper was installed chains onto that wrapper.
     */
    public WindowCallbackWrapper(Activity activity, PrefFlag tracker) {
        this.tracker = tracker;
        delegate = null;
        if (activity != null && activity.getWindow() != null) {
            delegate = activity.getWindow().getCallback();
        }
        activityRef = new WeakReference<>(activity);
        listeners = new ArrayList<>();
    }

    /**
     * Pure pass-through; with no delegate the event counts as unhandled.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchGenericMotionEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchKeyShortcutEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchPopulateAccessibilityEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Notify the registered listeners before passing the event on
        if (tracker.isEnabled()) {
            // Stays null when the activity is gone or has no window, and TouchTarget then finds no
            // target view.
            View rootView = null;
            if (activityRef != null && activityRef.get() != null) {
                Window window = activityRef.get().getWindow();
                rootView = window != null ? window.getDecorView() : null;
            }
            // One TouchTarget is shared by all listeners, so the view lookup is done by the first
            // caller and reused by the rest while the view stays reachable.
            TouchTarget touchTarget = new TouchTarget(event, rootView);
            for (TouchListener listener : listeners) {
                // Any Throwable, including Errors, is dropped, so one failing listener neither
                // stops the others nor keeps the event from the delegate.
                try {
                    listener.onTouchEvent(touchTarget);
                } catch (Throwable ignore) {
                }
            }
        }

        // Only the delegate's answer decides whether the touch was consumed; listeners just
        // observe.
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchTouchEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.dispatchTrackballEvent(event);
        }
        return result;
    }

    /**
     * Void callbacks are silently dropped when there is no delegate.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (delegate != null) {
            delegate.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        if (delegate != null) {
            delegate.onContentChanged();
        }
    }

    /**
     * With no delegate this returns false, which by the Window.Callback contract means no panel
     * menu is displayed.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.onCreatePanelMenu(featureId, menu);
        }
        return result;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        View result = null;
        if (delegate != null) {
            result = delegate.onCreatePanelView(featureId);
        }
        return result;
    }

    @Override
    public void onDetachedFromWindow() {
        if (delegate != null) {
            delegate.onDetachedFromWindow();
        }
    }

    /**
     * Listeners see the selection even if the delegate then does not handle it; gating and
     * exception handling match touch dispatch.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (tracker.isEnabled()) {
            for (TouchListener listener : listeners) {
                try {
                    listener.onMenuItemSelected(featureId, item);
                } catch (Throwable ignore) {
                }
            }
        }

        boolean result = false;
        if (delegate != null) {
            result = delegate.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.onMenuOpened(featureId, menu);
        }
        return result;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null) {
            delegate.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.onPreparePanel(featureId, view, menu);
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        boolean result = false;
        if (delegate != null) {
            result = delegate.onSearchRequested();
        }
        return result;
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        boolean result = false;
        // Below API level 23 (M) the delegate is not called and false is returned.
        if (delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = delegate.onSearchRequested(event);
        }
        return result;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null) {
            delegate.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        ActionMode result = null;
        if (delegate != null) {
            result = delegate.onWindowStartingActionMode(callback);
        }
        return result;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        ActionMode result = null;
        // Below API level 23 the delegate is skipped and null is returned.
        if (delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = delegate.onWindowStartingActionMode(callback, type);
        }
        return result;
    }

}
