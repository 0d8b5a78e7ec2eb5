/*
 * Observer contract for window touches and menu selections, with a name.
 */
package app.gesture.window;

import android.view.MenuItem;

public interface TouchListener {
    void onTouchEvent(TouchTarget touchTarget);

    void onMenuItemSelected(int featureId, MenuItem item);

    String getName();
}
