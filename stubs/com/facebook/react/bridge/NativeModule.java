// Stand-in for React Native: a module JavaScript reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
