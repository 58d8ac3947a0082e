/* Stand-in for React Native's ReactApplication (the real React host can't run on a JVM). */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
