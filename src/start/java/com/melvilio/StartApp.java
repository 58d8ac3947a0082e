package com.melvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.cboy.rn.splashscreen.SplashScreenModule;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.net.HeartBeatService;
import com.melvilio.react_module.ToastModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, the Android host: MainApplication, then MainActivity, storage
 * granted when asked, then, as JS would, ToastModule.startService with -Demployee and the splash
 * hidden; with -Duri, a scheme launch through ShadowActivity follows. It runs the HeartBeatService the
 * app starts and prints the app's log and the activities it starts for -Dseconds.
 * -Dws sets ShopAppConfig.websocketServer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShopAppConfig.websocketServer = System.getProperty("ws", ShopAppConfig.websocketServer);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("granted: " + String.join(", ", asked.requestedPermissions));
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        ToastModule.reactContext.getNativeModule(ToastModule.class)
                .startService(System.getProperty("employee", "00001"));
        ToastModule.reactContext.getNativeModule(SplashScreenModule.class).hide();
        // today's missed-call list, kept in log/call_log.txt, is a log the message box may ask for
        ShopAppData.loadMissedCall();
        ShopAppData.saveMissedCall();
        String uri = System.getProperty("uri");
        if (uri != null) {
            Robolectric.buildActivity(ShadowActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
            main.pause().resume();
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + started.getAction() + " "
                        + (started.getData() != null ? started.getData() : started.getComponent()));
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("started service: " + service.getComponent().getClassName());
                Robolectric.buildService(HeartBeatService.class, service).create().startCommand(0, ++startId);
            }
            Thread.sleep(200);
        }
        System.out.println("stopping after " + System.getProperty("seconds", "60") + " s");
        ToastModule.reactContext.getNativeModule(ToastModule.class).stopService();
    }
}
