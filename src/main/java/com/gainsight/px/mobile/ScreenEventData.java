package com.gainsight.px.mobile;

import java.util.Map;

/**
 * The screen that a screen event reports, under "screenName" and "screenClass".
 */
public class ScreenEventData extends ValueMap {
    public ScreenEventData(String screenName, String screenClass) {
        putValue("screenName", screenName);
        putValue("screenClass", screenClass);
    }

    public ScreenEventData(Map<String, Object> map) {
        super(map);
    }

    public String screenName() {
        return getString("screenName");
    }

    public String screenClass() {
        return getString("screenClass");
    }
}
