// Stand-in for React Native: the app's context; the host installs the JavaScript side here.
package com.facebook.react.bridge;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext {
  private final Map<Class<?>, Object> jsModules = new HashMap<>();

  public ReactApplicationContext(Context context) {}

  public <T> void setJSModule(Class<T> type, T jsModule) {
    jsModules.put(type, jsModule);
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(jsModules.get(type));
  }
}
