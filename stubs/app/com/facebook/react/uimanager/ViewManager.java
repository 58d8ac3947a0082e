/* Stand-in for React Native's ViewManager (the real React host can't run on a JVM). */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
