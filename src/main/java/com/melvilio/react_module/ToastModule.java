/*
 * Bridges JS to the native side. startService and stopService switch the message-box websocket
 * client and the heartbeat service on and off. callRecordSaved and fileUrlSaved advance a queued
 * UploadNode found by sid. The constructor publishes its context in a static field that
 * NotifyReactNative reads.
 */
package com.melvilio.react_module;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.data_access.DataHelper;
import com.melvilio.data_access.UploadNode;
import com.melvilio.net.HeartBeatService;
import com.melvilio.net.ShopWebSocketClient;

/**
 * The app's native module: JS starts and stops the message-box service here and answers the
 * upload events of NotifyReactNative.
 */
public class ToastModule extends ReactContextBaseJavaModule {

    /**
     * Holds the context of the most recently constructed module.
     */
    public static ReactApplicationContext reactContext = null;

    public ToastModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "ToastModule";
    }

    @ReactMethod
    public void startService(String employeeNum) {
        // Stored before the client starts, because MyUtil.uploadFile reads it for the request and
        // its token.
        ShopAppData.employeeNum = employeeNum;
        ShopAppData.isRunning = true;
        ShopAppData.client = new ShopWebSocketClient(employeeNum);
        ShopAppData.client.openWebsocket();
        reactContext.startService(new Intent(reactContext, HeartBeatService.class));
    }

    @ReactMethod
    public void stopService() {
        ShopAppData.isRunning = false;
        if (ShopAppData.client != null) {
            ShopAppData.client.closeWebsocket();
        }
    }

    //JS已保存通话记录
    @ReactMethod
    public void callRecordSaved(String sid) {
        UploadNode node = findNode(sid);
        if (node != null) {
            // audioTime 1 marks the call record as saved by JS; only that column is written.
            node.audioTime = 1;
            ShopAppData.dataHelper.updateUploadNode(node, DataHelper.EUpdateType.EUpdateAudioTime);
        }
        // Set to 1 even when no queued node has this sid.
        ShopAppData.nNotifyNRUpload = 1;
    }

    //JS已保存录音地址
    @ReactMethod
    public void fileUrlSaved(String sid) {
        UploadNode node = findNode(sid);
        if (node != null) {
            ShopAppData.dataHelper.deleteUploadNode(node);
        }
        ShopAppData.nNotifyNRUpload = 1;
    }

    private static UploadNode findNode(String sid) {
        for (UploadNode node : ShopAppData.dataHelper.selectAll()) {
            // The first match in id order wins, so with duplicate sids the oldest node is used.
            // Matching is exact text equality.
            if (node.getSid().equals(sid)) {
                return node;
            }
        }
        return null;
    }
}
