package com.zennovan.stnativebridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The app's native module. React Native creates it with its context; the location services send
 * their events to JavaScript through it.
 */
public class stNativeBridgeModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public stNativeBridgeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "stNativeBridge";
    }

    public static void emitDeviceEvent(String eventName, WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }
}
