// Stand-in for React Native: a map from JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap {
  String getString(String name);
}
