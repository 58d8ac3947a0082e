/* Stand-in for React Native's NativeModule (the real React host can't run on a JVM). */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
