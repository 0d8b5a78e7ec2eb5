// Stand-in for React Native (not served here): a module that lives on the JavaScript side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
