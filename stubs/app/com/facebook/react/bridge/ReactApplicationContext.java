/* Stand-in for React Native's ReactApplicationContext (the real React host can't run on a JVM). */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
