// Stand-in for React Native: a native module's base.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
