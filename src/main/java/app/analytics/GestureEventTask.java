/*
 * Runs one gesture report. It takes the touched view from params and walks up through its parents
 * to build element descriptions, ordered from the outermost ancestor down to the view. It wraps
 * them with the pointer count as clickEventData and tracks them as an event of the given type. The
 * res field is shared by the recursive walk, which reads resources once, from the first view, to
 * name view ids. params is cleared after every run, even when tracking throws.
 */
package app.analytics;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a gesture payload for the view stored under "view" in params, with its ancestor path and
 * pointer count, and passes it to sdk.track.
 */
public class GestureEventTask implements Runnable {

    public final GainsightPX sdk;
    public final int points;
    public final Event.EventType eventType; // type of event to collect data for
    public final Map params;
    public Resources res;

    public GestureEventTask(GainsightPX sdk, Map params, int points, Event.EventType eventType) {
        this.sdk = sdk;
        this.params = params;
        this.points = points;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        try {
            final View view = (View) params.get("view");
            final List<ValueMap> viewElements = new ArrayList<>();
            // Depth 100 caps the walk, so at most 100 elements are collected: levels at depth 100
            // down to 1 each add one, and depth 0 returns before adding.
            collectViewElements(viewElements, view, 100);
            final ValueMap clickEventData = new ValueMap().putValue("viewElements", viewElements)
                    .putValue("points", points);
            final EventContextMap properties = new EventContextMap().putValue("clickEventData", clickEventData);
            // Reset after the walk so that a later collectViewElements call reads resources again
            // from its own view.
            res = null;
            final InnerPayload.Builder builder = new InnerPayload.Builder();
            builder.type = eventType;
            sdk.track(builder.setProperties(properties));
            sdk.logger.info("on Gesture event: %s", properties);
        } catch (Throwable err) {
            sdk.logger.error(err, "Error sending Click Event");
        } finally {
            params.clear();
        }
        sdk.logger.info("on Gesture event collected: %s", eventType);
    }

    /**
     * A level adds an element for view only when its parent is a ViewGroup, so the topmost view,
     * whose parent is not one, is left out. Any exception while reading a level stops the walk
     * silently, keeping the elements already added.
     */
    public final void collectViewElements(final List<ValueMap> collector, final View view, int depth) {
        if (view == null || collector == null)
            return;
        // read from view
        if (res == null) {
            res = view.getResources();
        }
        if (depth <= 0) {
            return;
        }
        // read view hierarchy
        final ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup))
            return;

        final ViewGroup parentGroup = (ViewGroup) parent;
        int childN = 1, childClassN = 1, childCount;
        final Class<?> klass = view.getClass();
        try {
            childCount = parentGroup.getChildCount();
            // childN is the view's 1-based position among its siblings, and childClassN its
            // 1-based position among earlier siblings that are instances of its class, subclasses
            // included. For example, a TextView placed third after a Button and another TextView
            // gets childN 3 and childClassN 2.
            for (int i = 0; i < childCount; i++) {
                final View child = parentGroup.getChildAt(i);
                if (child == view)
                    break;
                childN++;
                if (klass.isInstance(child))
                    childClassN++;
            }
            final ValueMap attrs = new ValueMap();
            int id = view.getId();
            if (id != View.NO_ID)
                try {
                    // res holds the resources of the first view walked. An id whose name can't be
                    // read is left out of attrs.
                    attrs.putValue("id", res.getResourceName(id));
                } catch (Throwable ignored) {
                } // resource are not readable
            int itemIndex = -1;
            // When the parent is an instance of the sdk's recycler view class, the position comes
            // from invoking the sdk's getChildAdapterPosition method on it. An AdapterView parent
            // is asked directly, and any other parent leaves itemIndex at -1.
            if (sdk.getChildAdapterPosition != null && sdk.recyclerViewClass.isInstance(parent)) {
                try {
                    Object result = sdk.getChildAdapterPosition.invoke(parent, view);
                    if (result instanceof Integer)
                        itemIndex = (Integer) result;
                } catch (Exception ignored) {
                }
            } else if (parent instanceof AdapterView) {
                itemIndex = ((AdapterView) parent).getPositionForView(view);
            }
            ValueMap elem = new ValueMap();
            if (itemIndex >= 0) {
                // Stored 1-based, so adapter position 0 becomes itemIndex 1. A negative position
                // is not stored.
                elem.putValue("itemIndex", itemIndex + 1);
            }
            elem.putValue("className", klass.getSimpleName());
            elem.putValue("childN", childN);
            elem.putValue("childClassN", childClassN);
            if (attrs.size() != 0) {
                elem.putValue("attributes", attrs);
            }
            collector.add(0, elem); //add in front of collection
            collectViewElements(collector, parentGroup, depth - 1);
        } catch (Throwable err) {
            // stop walking up the hierarchy when it can't be read
        }
    }
}
