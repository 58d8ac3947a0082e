package com.melvilio.common;

import android.util.Log;

/**
 * The app's log. Every line goes to android.util.Log; websocket traffic at debug level and the
 * polling loops at verbose level.
 */
public class LYLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void websocket(String tag, String msg) {
        d(tag, msg);
    }

    public static void poll(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
