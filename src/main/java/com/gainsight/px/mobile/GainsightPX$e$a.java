package com.gainsight.px.mobile;

import android.view.View;

import app.analytics.Event;
import app.analytics.EventHandler;
import app.analytics.GestureEventTask;

import java.util.HashMap;
import java.util.Map;

/**
 * What the SDK hands to the screen trackers: a gesture on a view becomes an event, collected on
 * the SDK's executor.
 */
public class GainsightPX$e$a implements EventHandler.SdkContext {
    public final GainsightPX this$0;

    public GainsightPX$e$a(GainsightPX sdk) {
        this.this$0 = sdk;
    }

    public void a(Event.EventType type, View view, int pointers) {
        Map<String, Object> params = new HashMap<>();
        params.put("view", view);
        this$0.a_3.submit(new GestureEventTask(this$0, params, pointers, type));
    }
}
