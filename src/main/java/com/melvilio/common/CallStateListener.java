/*
 * Mirrors telephony state into ShopAppData for the heartbeat. On the idle state that ends a call
 * dialled from the message box, it builds an UploadNode from the off-hook timestamp and copies the
 * most recently modified recording into ShopAppConfig.audioPath. It then inserts the node through
 * DataHelper and starts UploadRecordThread. offhookTime is the only instance state and carries the
 * start of the call from the off-hook callback to the idle one.
 */
package com.melvilio.common;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.data_access.UploadNode;
import com.melvilio.net.UploadRecordThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Follows the call state for the heartbeat and, when a call dialled from the message box ends,
 * queues its record with the newest recording and starts the upload queue.
 */
public class CallStateListener extends PhoneStateListener {
    /**
     * Wall-clock millis of the last off-hook. If idle arrives with no off-hook before it, this
     * stays 0, so the start becomes the epoch and the duration spans all time since then.
     */
    private long offhookTime = 0;

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        LYLog.i("CallStateListener", "state=" + state + ", isWebSocketDial=" + ShopAppData.isWebSocketDial);
        ShopAppData.callState = state;
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            offhookTime = System.currentTimeMillis();
            ShopAppData.hb_state = ShopAppData.HbState.hb_state_offhook;
            ShopAppData.isCallIdle = false;
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            ShopAppData.hb_state = ShopAppData.HbState.hb_state_idle;
            ShopAppData.isCallIdle = true;
            // The flag is cleared after queueing, so later idle events, such as the end of an
            // incoming call, queue nothing.
            if (ShopAppData.isWebSocketDial) {
                queueCallRecord();
                ShopAppData.isWebSocketDial = false;
                new UploadRecordThread().start();
            }
        }
    }

    private void queueCallRecord() {
        UploadNode node = new UploadNode();
        node.sid = ShopAppData.sid;
        node.startTime = new Date(offhookTime);
        // Whole seconds, truncated: off-hook at t and idle at t+65900 ms gives 65900 / 1000 = 65.
        node.durationTime = (int) ((System.currentTimeMillis() - offhookTime) / 1000);
        File[] files = new File(ShopAppData.preAudioPath).listFiles();
        File newest = null;
        // listFiles gives null for a missing or unreadable folder, and then the loop runs zero
        // times. On equal lastModified the file listed first is kept.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && (newest == null || files[i].lastModified() > newest.lastModified())) {
                newest = files[i];
            }
        }
        if (newest != null) {
            File dest = new File(ShopAppConfig.audioPath, newest.getName());
            try {
                // If the copy throws, fileName stays empty and destAudioFile unchanged, but the
                // node is still inserted below.
                dest.getParentFile().mkdirs();
                Files.copy(newest.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                node.fileName = newest.getName();
                ShopAppData.destAudioFile = dest.getPath();
            } catch (IOException e) {
                LYLog.e("CallStateListener", "copy recording failed: " + e.getMessage());
            }
        }
        ShopAppData.dataHelper.insert(node);
    }
}
