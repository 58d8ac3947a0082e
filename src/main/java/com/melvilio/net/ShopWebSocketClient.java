/*
 * Keeps one websocket to the configured server through the AndroidAsync client. openWebsocket
 * connects, sends a login request and installs callbacks: text frames go to onMessage, a close
 * triggers reconnect, and a pong sets bHeartBeat and wakes the thread blocked in heartBeat().
 * onMessage answers each request with a response reply and drops a message whose id repeats the
 * previous one. It then dispatches by command name: login marks the link connected, sendmsg is
 * parsed into a dial or a log upload, and kickout stops further reconnects. bConnected and
 * bReConnecting are static and shared with HeartBeatService.
 */
package com.melvilio.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.LYLog;
import com.melvilio.common.MyUtil;
import com.melvilio.react_module.NotifyReactNative;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShopWebSocketClient {
	private static final String TAG="ShopWebSocketClient";
	
	/**
	 * Set true only when a login message arrives from the server. It is set false on close,
	 * kickout, closeWebsocket or reconnect, and heartBeat() pings only while it is true.
	 */
	public static boolean bConnected = false; 
	/**
	 * Lets the close callback and HeartBeatService start at most one reconnect at a time;
	 * reconnect() resets it at its end.
	 */
	public static final AtomicBoolean bReConnecting = new AtomicBoolean(false);
	private String employeeNum = "00000";
    /**
     * Set false by closeWebsocket or kickout, which makes reconnect() return without reopening.
     */
    private boolean bRunning = false;
    /**
     * Set by a pong or a heartbeat message; heartBeat() reads it after its wait.
     */
    private boolean bHeartBeat = false;
	
	AsyncHttpClient client = null;
	private long lastHeartBeatTime = 0;
	private WebSocket ws = null;
	public ShopWebSocketClient(String employeeID){
		employeeNum = employeeID;
		LYLog.d(TAG,"create a new ShopWebSocketClient "+this.toString());
	}
	
	public void setEmployee(String employeeNum) {
		this.employeeNum = employeeNum;
	}
	
	public boolean isbConnected() {
		return bConnected;
	}
	public  void openWebsocket(){
		bRunning = true;
		if (ws != null) {
			ws.close();
			ws = null;
		}
		String uri = ShopAppConfig.websocketServer.replace("ws://", "http://").replace("wss://", "https://");
		AsyncHttpGet get=new AsyncHttpGet(uri);
		// 3 s connect timeout. A failed connect reaches onCompleted with an exception, which is
		// only printed.
		get.setTimeout(3000);
		client=AsyncHttpClient.getDefaultInstance();		
		client.websocket
		(get, null, new AsyncHttpClient.WebSocketConnectCallback() {	        
	        @Override
	        public void onCompleted(Exception e, final WebSocket socket) {
	        	LYLog.websocket("websocket onCompleted()", "ex:" + e + ", socket:" +socket);
                if(e!=null){  
                    e.printStackTrace();  
                }
                else{
                    ws = socket;
                    // Login is sent only while not yet marked connected. The server's login
                    // message is what later sets bConnected in onMessage.
                    if (bConnected == false) {
                    	login(employeeNum, socket);
                    }
                    socket.setStringCallback(
                        new WebSocket.StringCallback() {
                        	@Override
                            public void onStringAvailable(String s) {
                        		System.out.println("I got a string: " + s);
                        		LYLog.websocket("websocket recv", "data :" + s);
                        		onMessage(s, socket);
                            }
                    });
                    socket.setDataCallback(
                        new DataCallback(){
                        	@Override
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                            	LYLog.websocket("WebSocketClient", "receive some bytes");
                            	System.out.println("I got some bytes!");
                                // Binary frames are not processed; recycle hands the buffers back
                                // to the library.
                                byteBufferList.recycle();
                            }
                    });
                    socket.setClosedCallback
                    (new CompletedCallback() {
                    	@Override
                        public void onCompleted(Exception e) {
                    		LYLog.websocket("WebSocketClient:ClosedCallback: ", e !=null?e.getMessage():"ex is null");
                    		bConnected = false;
                    		// A close marks the link down and starts a reconnect unless one is
                    		// already running.
                    		if (bReConnecting.compareAndSet(false, true)) {
                    			reconnect();
                    		}
                        }
                    });
                    socket.setEndCallback(new CompletedCallback() {
                    	@Override
                        public void onCompleted(Exception e) {
                    		LYLog.websocket("WebSocketClient:EndCallback: ", e !=null?e.getMessage():"ex is null");	                    		
                        }
                    });
                    socket.setPingCallback(new WebSocket.PingCallback() {
                    	@Override
                        public void onPingReceived(String s) {
                    		LYLog.websocket("WebSocketClient:PingCallback: ", s);
                    		
                        }
                    });
                    socket.setPongCallback(new WebSocket.PongCallback(){
                    	@Override
                        public void onPongReceived(String s) {
                            bHeartBeat = true;
                            LYLog.websocket("WebSocketClient:PongCallback: ", s);
                			// Wakes the thread in heartBeat() that waits on the same lock, so it
                			// returns before its 1 s timeout.
                			synchronized (ShopAppData.objSync) {
                				ShopAppData.objSync.notify();
                			}
                        }
                    });
                }
           }  
	    });
	}
	private void login(String employeeNum, WebSocket webSocket) {
		CommandMessage cmd = new CommandMessage(employeeNum, 
				CommandMessage.CMD_LOGIN, "[]", CommandMessage.TYPE_REQUEST, true);
		sendData(cmd.toJson(), webSocket);
	}
	private void sendData(String data, WebSocket webSocket) {
		LYLog.websocket("websocket send", "data :" + data);
		try {
			webSocket.send(data);
		} catch(Exception ex) {
			LYLog.e("ShopWebSocketClient", "sendData the exception is :" + ex.getMessage());
		}
	}
	/**
	 * synchronized so two callers cannot reset bHeartBeat under each other's wait. Returns true
	 * only if the link is connected before and after a wait of up to 1 s and a pong or heartbeat
	 * message arrived meanwhile. For example, a pong after 300 ms gives true at about 300 ms, and
	 * no pong gives false after 1 s.
	 */
	public synchronized boolean heartBeat() {
		boolean result = false;
		if (isbConnected() == true) {
			// Cleared before the ping so that only a reply arriving after it counts.
			bHeartBeat = false;
			if (ws != null) {
				ws.ping(employeeNum);
			}
			LYLog.websocket(TAG, "ping, wait() ");
			try {
				synchronized (ShopAppData.objSync) {
					ShopAppData.objSync.wait(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isbConnected() == true) {
				return bHeartBeat;
			}
		}
		return result;
	}
	public void closeWebsocket(){
		bRunning = false;
		if (ws != null) {
			ws.close();
		}
		bConnected = false;
	}
	/**
	 * Parses the text as a CommandMessage. Malformed JSON is logged and dropped, and a null result
	 * (e.g. empty text) is dropped silently.
	 */
	public void onMessage(String msg, WebSocket websocket) {
		Gson gson = new GsonBuilder().create();
		CommandMessage cmd = null;
		try {
			cmd = gson.fromJson(msg, CommandMessage.class);
			if (cmd == null) {
				return;
			}
		} catch (JsonSyntaxException e) {
			LYLog.e("ShopWebSocketClient", "fromJson Ex :" + e.getMessage());
			return;
		}
		// Each request is acknowledged before the duplicate check, so a repeated request is still
		// answered.
		if (cmd.type.equals(CommandMessage.TYPE_REQUEST)) {
			CommandMessage retCmd = CommandMessage.createRetCommandMessage(cmd);
			sendData(retCmd.toJson(), websocket);
		}
		// Only the previous message's id is kept, so a duplicate is caught only when it directly
		// follows its original.
		if ((ShopAppData.lastCommandMessage != null) && (cmd.id.equals(ShopAppData.lastCommandMessage.id))) {
			LYLog.w("ShopWebSocketClient", "Received repeating CommandMessage.");
		}else {
			ShopAppData.lastCommandMessage = cmd;
			if (cmd.commandName.equals(CommandMessage.CMD_LOGIN)) {
					bConnected = true;
					NotifyReactNative.notifyWebSocketConnetcted();
			} else if (cmd.commandName.equals(CommandMessage.CMD_SEND_MSG)) {
					processWSMessage(cmd);
			}else if(cmd.commandName.equals(CommandMessage.CMD_HEART_BEAT)){
				lastHeartBeatTime = System.currentTimeMillis();
				bHeartBeat = true;
			} else if (cmd.commandName.equals(CommandMessage.CMD_KICK_OUT)) {
				bConnected = false;
				bRunning = false;
				NotifyReactNative.notifyWebSocketKickout();
			}
		}
	}
	
	
	/**
	 * Expects args to be a JSON array whose first element is a string of '|'-separated key:value
	 * fields. An empty array or a non-array leaves msg empty, which splits into a single field and
	 * is ignored below.
	 */
	private void processWSMessage(CommandMessage cmd) {
		LYLog.websocket("ShopWebSocketClient::processWSMessage()", "msg:" +cmd.args);
		String msg = "";
		JsonParser p = new JsonParser();
		JsonElement je = null;
		try {
			je = p.parse(cmd.args.trim());
		} catch (JsonSyntaxException e) {
			LYLog.e(TAG, "args fromJson Ex :" + e.getMessage());
			return;
		}
		if (je.isJsonArray() ==true && je.getAsJsonArray().size() > 0) {
			JsonArray ja = je.getAsJsonArray();
			msg = ja.get(0).getAsString();
		}
		// For example, 'sid:1|k:2|n:3' splits into three fields, and the key of the first field,
		// here sid, picks the action.
		String sa[] = msg.split("\\|");
		if(sa != null && sa.length > 1){
			String sv[] = sa[0].split(":");
			if(sv[0].equals("sid")){
				// isWebSocketDial stops a second sid message while a dial is pending; processCall
				// clears it when it cannot dial.
				if (ShopAppData.isWebSocketDial == false) {
					ShopAppData.isWebSocketDial = true;
					MyUtil.sleep(400);
					processCall(sa);
				}else {
					LYLog.e(TAG, "repeated call !!!");
				}
			}else if(sv[0].equals("action")&&sv[1].equals("upload")){
				processUploadLog(sa);
			}
      }
	}
	/**
	 * Closes the old socket and marks the link down. If still running, it notifies the UI, polls
	 * every 500 ms until the network is available, then reopens; the calling thread blocks for
	 * that whole wait. bReConnecting is cleared on every path, which allows the next reconnect.
	 */
	public void reconnect() {
		LYLog.w("ShopWebSocketClient", " reconnect() !!!");
		if (ws != null) {
			ws.close();
			ws = null;
		}
		bConnected = false;
		LYLog.w("ShopWebSocketClient", "reconnect(), bRunning=" + bRunning);
        if (bRunning) {
			NotifyReactNative.notifyWebSocketDisConnetcted();
	        do {
				LYLog.poll("ShopWebSocketClient", "reconnect sleep!!!");
	        	MyUtil.sleep(500);
	        } while (MyUtil.isNetworkAvailable() == false);
	        openWebsocket();
        }
		bReConnecting.set(false);
	}
	/**
	 * Each field is split at ':'. The value from sa[1] is passed to MyUtil.dial first, the value
	 * from sa[0] second and the value from sa[2] third.
	 */
	public void processCall(String sa[]){
        String sv[] = sa[0].split(":");
        String mv[] = sa[1].split(":");
        String nv[] = sa.length > 2 ? sa[2].split(":") : null;
        // nv is null when the third field is missing; the length checks ensure a value follows
        // ':'. A value containing ':' is cut at that character.
        if(mv!=null&&mv.length>1 &&nv!=null&&nv.length>1
        		&&sv!=null&&sv.length>1){
        	LYLog.i("processCall Dial", "websocket start call number");
            MyUtil.dial(mv[1], sv[1], nv[1]);
        } else {
            // No dial follows, so the next sid message is not dropped as a repeat.
            ShopAppData.isWebSocketDial = false;
        }
    }
    /**
     * The value of the third field becomes ShopAppData.uploadLogName, which the new
     * UploadLogThread reads when it runs. The first field must also hold a key:value pair, or
     * nothing is started.
     */
    public void processUploadLog(String sa[]){
        String mv[] = sa[1].split(":");
        String sv[] = sa[0].split(":");
        String fv[] = sa.length > 2 ? sa[2].split(":") : null;
        if(fv!=null&& fv.length>1 &&
           			sv!=null&&sv.length>1){

        	ShopAppData.uploadLogName = fv[1];
        	UploadLogThread ult = new UploadLogThread();
		       ult.start();           	
        }
	}
  
}
