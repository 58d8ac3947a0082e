/*
 * Stand-in for the message-box server (a server that commands phones isn't rebuilt), on the test
 * class path only. It listens on a loopback port at the path of ShopAppConfig.websocketServer,
 * answers a login request with a login command, pongs pings (the library does), and sends each
 * line typed on standard input to the connected phones as a request: "heartbeat" and "kickout" as
 * those commands, any other line as sendmsg with args ["<line>"]. It prints what it receives.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=messagebox.MessageBoxServer -Dexec.args=PORT
 */
package messagebox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MessageBoxServer extends WebSocketServer {
    public static final String PATH = "/messageboxsecond/websocket";
    public final CountDownLatch started = new CountDownLatch(1);

    public MessageBoxServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        MessageBoxServer server = new MessageBoxServer(Integer.parseInt(args[0]));
        server.start();
        server.started.await();
        System.out.println("message box on ws://127.0.0.1:" + server.getPort() + PATH);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            server.send(line.trim());
        }
        server.stop();
    }

    /** Sends a typed line to every connected phone as a request. */
    public void send(String line) {
        JsonArray args = new JsonArray();
        args.add(line);
        boolean plain = line.equals("heartbeat") || line.equals("kickout");
        broadcast(command(plain ? line : "sendmsg", plain ? "[]" : args.toString(), "request", ""));
    }

    private static String command(String name, String args, String type, String clientId) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("id", UUID.randomUUID().toString());
        cmd.addProperty("clientId", clientId);
        cmd.addProperty("commandName", name);
        cmd.addProperty("args", args);
        cmd.addProperty("type", type);
        cmd.addProperty("success", true);
        return cmd.toString();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + handshake.getResourceDescriptor());
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            conn.close();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("recv " + message);
        JsonObject cmd = JsonParser.parseString(message).getAsJsonObject();
        if ("login".equals(cmd.get("commandName").getAsString())
                && "request".equals(cmd.get("type").getAsString())) {
            conn.send(command("login", "[]", "response", cmd.get("clientId").getAsString()));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
