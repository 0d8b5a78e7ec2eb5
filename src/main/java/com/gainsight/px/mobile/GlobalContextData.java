package com.gainsight.px.mobile;

import java.util.Map;

/**
 * Values the host puts on every event; filled with putValue.
 */
public class GlobalContextData extends ValueMap {
    public GlobalContextData() {
    }

    public GlobalContextData(Map<String, Object> map) {
        super(map);
    }
}
