// Stand-in for React Native (not served here): the part of com.facebook.react.bridge that the app uses.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
