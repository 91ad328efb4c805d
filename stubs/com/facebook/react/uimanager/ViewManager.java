// Stand-in for React Native: a view's manager.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
