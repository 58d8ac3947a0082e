/*
 * Stand-in for React Native's ReactActivity: the real React host can't run on a JVM. It joins the
 * application's ReactNativeHost, lets each package create its native modules once (as the real
 * host does), and shows a plain view with the component's name. No JS runs.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        if (host.context == null) {
            host.context = new ReactApplicationContext(getApplication());
            for (ReactPackage reactPackage : host.getPackages()) {
                host.context.addNativeModules(reactPackage.createNativeModules(host.context));
            }
        }
        host.context.setCurrentActivity(this);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
