package com.melvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.net.HeartBeatService;
import com.melvilio.net.ShopWebSocketClient;
import com.melvilio.react_module.ToastModule;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messagebox.MessageBoxServer;

/** The message box, the heartbeat and the log upload, through the real client over loopback. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
    /**
     * Records every received message, counts login requests to detect reconnects, and can stop
     * answering pings.
     */
    static class Server extends MessageBoxServer {
        final List<String> received = new CopyOnWriteArrayList<>();
        volatile int logins;
        /**
         * While false, pings go unanswered, so the client's heartbeat sees a dead link.
         */
        volatile boolean pong = true;

        Server() {
            // Port 0 lets the system pick a free port, which getPort reports once the server has
            // started.
            super(0);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            // A plain substring match, so any message carrying the login command name counts as
            // one login.
            if (message.contains("\"commandName\":\"login\"")) logins++;
            super.onMessage(conn, message);
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            // Skipping super leaves the ping without a pong.
            if (pong) super.onWebsocketPing(conn, f);
        }
    }

    private final Server server = new Server();
    private Application app;
    private ToastModule module;
    private File uploads;

    @Before
    public void startApp() throws Exception {
        server.start();
        // Waits for onStart so the bound port is known before the app's address is built from it.
        server.started.await();
        ShopAppConfig.websocketServer = "ws://127.0.0.1:" + server.getPort() + MessageBoxServer.PATH;
        uploads = Files.createTempDirectory("uploads").toFile();
        System.setProperty("upload.dir", uploads.getPath());
        ShopAppData.isWebSocketDial = false;
        ShopAppData.hb_state = ShopAppData.HbState.hb_state_common;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(MainActivity.class).setup();
        module = ToastModule.reactContext.getNativeModule(ToastModule.class);
        module.startService("1234");
        // Events.await polls every 100 ms for up to 150 tries, so about 15 seconds.
        assertTrue(Events.await(() -> ShopWebSocketClient.bConnected));
    }

    @After
    public void stop() throws Exception {
        module.stopService();
        server.stop();
        System.clearProperty("upload.dir");
    }

    @Test
    public void loginConnectsAndTellsJs() {
        assertEquals("1234", ShopAppData.employeeNum);
        // The login request is the first message the client sends, and it carries the employee
        // number as clientId.
        assertTrue(server.received.get(0).contains("\"clientId\":\"1234\""));
        assertEquals(1, Events.count("webSocketConnected"));
        assertEquals(HeartBeatService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dialsOneCustomerAtATime() throws Exception {
        // A second customer arrives while the first dial is still active; only tel:100 may be
        // called and sid must stay 7.
        server.send("sid:7|m:100|n:小顾");
        assertTrue(Events.await(() -> ShopAppData.isWebSocketDial && "7".equals(ShopAppData.sid)));
        server.send("sid:8|m:101|n:小顾");
        // Three messages are the login plus one acknowledgement for each of the two requests.
        assertTrue(Events.await(() -> server.received.size() == 3));
        Thread.sleep(600);
        // Runs the tasks queued on the main looper, so any posted call activity has started before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:100", call.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("7", ShopAppData.sid);
    }

    @Test
    public void requestsAcknowledgedAndRepeatsHandledOnce() throws Exception {
        String kickout = "{\"id\":\"k1\",\"clientId\":\"\",\"commandName\":\"kickout\",\"args\":\"[]\",\"type\":\"request\"}";
        // The same request id is sent twice: both copies are acknowledged, but the kickout is
        // handled once.
        server.broadcast(kickout);
        server.broadcast(kickout);
        assertTrue(Events.await(() -> server.received.stream().filter(m -> m.contains("\"id\":\"k1\"")
                && m.contains("\"type\":\"response\"")).count() == 2));
        assertEquals(1, Events.count("webSocketKickout"));
        assertFalse(ShopWebSocketClient.bConnected);

        // a kicked-out client does not reopen when its socket closes
        server.getConnections().forEach(WebSocket::close);
        // Gives a reconnect 1.5 s to appear; a second login would raise the count.
        Thread.sleep(1500);
        assertEquals(1, server.logins);
    }

    @Test
    public void uploadsOnlyLogFolderFiles() throws Exception {
        new File(ShopAppConfig.logPath).mkdirs();
        Files.write(new File(ShopAppConfig.logPath, "a.txt").toPath(), "log".getBytes());
        // Plants a file outside the log folder, so the request for ../x must not copy it.
        Files.write(new File(ShopAppConfig.logPath, "../x").toPath(), "secret".getBytes());
        server.send("action:upload|x:y|f:../x");
        server.send("action:upload|x:y|f:none.txt");
        server.send("action:upload|x:y|f:a.txt");
        File stored = new File(uploads, "a.txt/a.txt");
        assertTrue(Events.await(stored::exists));
        assertEquals("log", new String(Files.readAllBytes(stored.toPath())));
        // One UploadFile log entry per request, three in all, while only one file is stored.
        assertTrue(Events.await(() -> ShadowLog.getLogsForTag("UploadFile").size() == 3));
        assertEquals(1, uploads.list().length);
    }

    @Test
    public void heartbeatPongedElseReconnects() throws Exception {
        assertTrue(ShopAppData.client.heartBeat());

        server.pong = false;
        assertFalse(ShopAppData.client.heartBeat());
        ShopAppData.hb_state = ShopAppData.HbState.hb_state_idle;
        // Runs HeartBeatService from the intent the app started it with, now that the idle state
        // and missing pongs force a reconnect.
        Robolectric.buildService(HeartBeatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(Events.await(() -> server.logins == 2));
        assertEquals(1, Events.count("webSocketDisconnected"));
        assertEquals(ShopAppData.HbState.hb_state_common, ShopAppData.hb_state);
    }
}
