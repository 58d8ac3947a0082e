/*
 * Stand-in for React Native's ReactNativeHost (the real React host can't run on a JVM): it holds
 * the application's packages and the one React context that ReactActivity makes from them.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    ReactApplicationContext context;

    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
