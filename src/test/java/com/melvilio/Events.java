package com.melvilio;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Events the app sends to JS (the React host stand-in logs them) and waiting for background work. */
public class Events {
    public static long count(String event) {
        return ShadowLog.getLogsForTag("ReactNativeJS").stream().filter(l -> l.msg.startsWith(event + " ")).count();
    }

    public static String last(String event) {
        String last = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ReactNativeJS")) {
            if (l.msg.startsWith(event + " ")) last = l.msg.substring(event.length() + 1);
        }
        return last;
    }

    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
        return done.getAsBoolean();
    }
}
