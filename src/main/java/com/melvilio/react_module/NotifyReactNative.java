/*
 * Sends named device events to JS through the React context that ToastModule keeps; every public
 * method builds its payload and passes it to emit. The call-record and upload payloads are JSON
 * text rather than maps, so JS must parse the string.
 */
package com.melvilio.react_module;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device events to JS. Nothing is sent before the React host has created ToastModule.
 */
public class NotifyReactNative {

    private static void emit(String eventName, Object data) {
        // Before ToastModule is built, events are dropped, not queued.
        if (ToastModule.reactContext != null) {
            ToastModule.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    public static void notifyCallXiaogu(String schemeData) {
        emit("callXiaogu", schemeData);
    }

    public static void notifyWebSocketConnetcted() {
        emit("webSocketConnected", null);
    }

    public static void notifyWebSocketDisConnetcted() {
        emit("webSocketDisconnected", null);
    }

    public static void notifyWebSocketKickout() {
        emit("webSocketKickout", null);
    }

    public static void notifyUploadCallRecord(String sid, int durationTime, Date startTime, int isBack) {
        JsonObject data = new JsonObject();
        data.addProperty("sid", sid);
        data.addProperty("durationTime", durationTime);
        // Formatted in the device's default time zone; startTime must be non-null here.
        data.addProperty("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(startTime));
        data.addProperty("isBack", isBack);
        emit("uploadCallRecord", data.toString());
    }

    public static void notifyUploadFile(String sid, String url) {
        JsonObject data = new JsonObject();
        data.addProperty("sid", sid);
        data.addProperty("url", url);
        // The url is whatever uploadFile returned, sent with the sid so JS can match it to the
        // call record it saved.
        emit("uploadFile", data.toString());
    }
}
