/*
 * Robolectric tests that move call records through the app. A dialled call's off-hook and idle
 * states queue a node with the newest recording. JS events and the module's answers carry it
 * through upload to deletion. UploadRecordThread handles a failing and a missing upload, and
 * missed calls and settings persist. Each test starts MainActivity with storage granted, points
 * the upload.dir property at a fresh temp folder and marks the service running; stop clears the
 * flag and the property.
 */
package com.melvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.data_access.MissedCallNode;
import com.melvilio.data_access.UploadNode;
import com.melvilio.net.UploadRecordThread;
import com.melvilio.react_module.ToastModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Call state, the call-record upload queue, missed calls and settings. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {
    private Application app;
    private ToastModule module;
    /**
     * Temp folder named by upload.dir; a successful upload lands at sid/fileName inside it.
     */
    private File uploads;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(MainActivity.class).setup();
        module = ToastModule.reactContext.getNativeModule(ToastModule.class);
        uploads = Files.createTempDirectory("uploads").toFile();
        // Set per test, so the failure test can repoint it without affecting the others.
        System.setProperty("upload.dir", uploads.getPath());
        ShopAppData.isRunning = true;
        ShopAppData.nNotifyNRUpload = 1;
    }

    @After
    public void stop() {
        ShopAppData.isRunning = false;
        System.clearProperty("upload.dir");
    }

    /**
     * Inserts a node directly, skipping the call-state path. audioTime 1 makes its call record
     * count as already saved by JS.
     */
    private UploadNode queued(String sid, String fileName, int audioTime) {
        UploadNode node = new UploadNode();
        node.sid = sid;
        node.fileName = fileName;
        node.audioTime = audioTime;
        ShopAppData.dataHelper.insert(node);
        return node;
    }

    @Test
    public void dialledCallQueuedToldToJsUploadedAndDone() throws Exception {
        File recordings = Files.createTempDirectory("records").toFile();
        File old = new File(recordings, "old.amr");
        Files.write(old.toPath(), "old".getBytes());
        // old.amr is made a minute older, so the listener has to pick call.amr by modification
        // time, not by name or listing order.
        old.setLastModified(System.currentTimeMillis() - 60000);
        Files.write(new File(recordings, "call.amr").toPath(), "voice".getBytes());
        ShopAppData.preAudioPath = recordings.getPath();
        // isWebSocketDial true makes the idle state queue a record; sid is the value dial would
        // have stored.
        ShopAppData.isWebSocketDial = true;
        ShopAppData.sid = "7";

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow manager delivers each state to the listener MainApplication registered, and
        // the asserts right after it expect that to have happened already.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(ShopAppData.isCallIdle);
        assertEquals(ShopAppData.HbState.hb_state_offhook, ShopAppData.hb_state);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(ShopAppData.isCallIdle);
        assertEquals(ShopAppData.HbState.hb_state_idle, ShopAppData.hb_state);
        assertFalse(ShopAppData.isWebSocketDial);
        UploadNode node = ShopAppData.dataHelper.selectAll().get(0);
        assertEquals("7", node.sid);
        assertEquals("call.amr", node.fileName);
        File copy = new File(ShopAppConfig.audioPath, "call.amr");
        // The chosen recording is copied into audioPath, while the source folder keeps its files.
        assertTrue(copy.exists());

        // UploadRecordThread runs in the background, so the test waits for its events rather than
        // checking at once.
        assertTrue(Events.await(() -> Events.count("uploadCallRecord") == 1));
        assertTrue(Events.last("uploadCallRecord").contains("\"sid\":\"7\""));
        // Answering that the record is saved lets the thread upload the file. The upload moves the
        // copy out of audioPath into upload.dir/7/call.amr, sends its file URI to JS and stores it
        // as recordUrl.
        module.callRecordSaved("7");
        assertTrue(Events.await(() -> Events.count("uploadFile") == 1));
        assertFalse(copy.exists());
        File stored = new File(uploads, "7/call.amr");
        assertEquals("voice", new String(Files.readAllBytes(stored.toPath())));
        assertTrue(Events.last("uploadFile").contains(stored.toURI().toString()));
        assertEquals(stored.toURI().toString(), ShopAppData.dataHelper.selectAll().get(0).recordUrl);

        // Answering that the URL is saved deletes the node, which empties the queue.
        module.fileUrlSaved("7");
        assertEquals(0, ShopAppData.dataHelper.selectAll().size());
    }

    @Test
    public void failedUploadCountedAndMissingRecordingDropped() throws Exception {
        ShopAppData.isCallIdle = true;
        ShopAppData.nNotifyNRUpload = 0;
        new File(ShopAppConfig.audioPath).mkdirs();
        Files.write(new File(ShopAppConfig.audioPath, "a.amr").toPath(), "voice".getBytes());
        // Pointing upload.dir at a file instead of a folder makes the upload fail, so the thread
        // raises uploadFailCount to 1.
        System.setProperty("upload.dir", new File(ShopAppConfig.audioPath, "a.amr").getPath());
        queued("1", "a.amr", 1);
        UploadRecordThread thread = new UploadRecordThread();
        thread.start();
        assertTrue(Events.await(() -> ShopAppData.dataHelper.selectAll().get(0).uploadFailCount == 1));
        // Turning isCallIdle off is what lets the running thread end, so join returns.
        ShopAppData.isCallIdle = false;
        thread.join();

        ShopAppData.dataHelper.deleteUploadNode(ShopAppData.dataHelper.selectAll().get(0));
        queued("2", "missing.amr", 1);
        ShopAppData.isCallIdle = true;
        // run() executes on the test thread. A node whose recording file is absent is removed from
        // the queue rather than kept for retry.
        new UploadRecordThread().run();
        assertEquals(0, ShopAppData.dataHelper.selectAll().size());
    }

    @Test
    public void missedCallsKeptForToday() throws Exception {
        ShopAppData.missedCallMap = new HashMap<String, List<MissedCallNode>>();
        // Four missed calls: two for sid 7, one for 8 and one with an empty sid.
        ShopAppData.addOneMissedCall("100", "7");
        ShopAppData.addOneMissedCall("101", "8");
        ShopAppData.addOneMissedCall("102", "");
        ShopAppData.addOneMissedCall("103", "7");
        String key = ShopAppData.getMissedCallKey();
        // The day's list is copied under a second, older key to check that only today's entries
        // survive a save and reload.
        ShopAppData.missedCallMap.put("20000101", new ArrayList<MissedCallNode>(ShopAppData.missedCallMap.get(key)));
        ShopAppData.deleteOneMissedCall("7");

        // A fresh map ensures the assertions below read what was saved to log/call_log.txt. After
        // reloading, only today's key remains and it holds sid 8 alone: both sid 7 entries were
        // deleted, and neither the empty-sid entry nor the older key came back.
        ShopAppData.missedCallMap = new HashMap<String, List<MissedCallNode>>();
        assertTrue(ShopAppData.loadMissedCall());
        assertEquals(1, ShopAppData.missedCallMap.size());
        List<MissedCallNode> today = ShopAppData.missedCallMap.get(key);
        assertEquals(1, today.size());
        assertEquals("8", today.get(0).getSid());

        // a cut-off file is not loaded, and the caller goes on
        Files.write(new File(ShopAppConfig.logPath, "call_log.txt").toPath(), "{\"2026".getBytes());
        assertFalse(ShopAppData.loadMissedCall());
    }

    @Test
    public void settingSavedAndReadBack() {
        // saveConfig reports success, getConfig returns the stored text, and a key never saved
        // reads as an empty string, not null.
        assertTrue(ShopAppData.saveConfig(app, "employee", "1234"));
        assertEquals("1234", ShopAppData.getConfig(app, "employee"));
        assertEquals("", ShopAppData.getConfig(app, "other"));
    }
}
