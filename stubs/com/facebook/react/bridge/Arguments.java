// Stand-in for React Native: makes maps kept in Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
  public static WritableMap createMap() {
    // Unlike React Native's native-backed map, this is plain Java.
    return new JavaOnlyMap();
  }

  private static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    public String getString(String name) {
      return (String) get(name);
    }

    public void putString(String key, String value) {
      put(key, value);
    }

    public void putMap(String key, ReadableMap value) {
      put(key, value);
    }
  }
}
