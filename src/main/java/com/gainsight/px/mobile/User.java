package com.gainsight.px.mobile;

import java.util.Map;

/**
 * The user that the host identifies; filled with putValue.
 */
public class User extends ValueMap {
    public User() {
    }

    public User(Map<String, Object> map) {
        super(map);
    }
}
