package com.gainsight.px.mobile;

import java.util.Map;

/**
 * The account that the host identifies; filled with putValue.
 */
public class Account extends ValueMap {
    public Account() {
    }

    public Account(Map<String, Object> map) {
        super(map);
    }
}
