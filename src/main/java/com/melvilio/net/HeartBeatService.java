/*
 * Runs a loop on the IntentService worker thread that keeps the websocket checked while
 * ShopAppData.isRunning is true. Each pass waits up to about ten seconds in the common state, then
 * pings through ShopAppData.client.heartBeat(). On failure it starts at most one reconnect,
 * guarded by ShopWebSocketClient.bReConnecting. The shared hb_state field selects the pass: common
 * pings twice, idle retries three times and may reconnect, and offhook only checks. Both idle and
 * offhook set the state back to common when they finish.
 */
package com.melvilio.net;

import android.app.IntentService;
import android.content.Intent;

import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.LYLog;
import com.melvilio.common.MyUtil;
import com.melvilio.react_module.NotifyReactNative;
import com.melvilio.react_module.ToastModule;

public class HeartBeatService  extends IntentService {
	public HeartBeatService() {
		super("HeartBeatService"); 
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        LYLog.poll("HeartBeatService","enter Loop Heart");
        // An exception from one pass is logged and the loop goes on, so a single failed pass does
        // not end the service.
        while (ShopAppData.isRunning) {
        	try{
        	        heartBeatOnce();
        	} catch( Exception e){
        		e.printStackTrace();
        		LYLog.e("HeartBeatService",e.getMessage()); 
        	}
        }
        LYLog.poll("HeartBeatService","leave Loop Heart");
    }

    private void heartBeatOnce(){
    	int cnt = 1;
        int nTime = 800;
        int i;
        // Sleeps 1 s up to 10 times. It leaves early when isRunning turns false or hb_state leaves
        // common, so a call-state change is picked up within about a second.
        for(i=0; ShopAppData.isRunning &&i<10 && ShopAppData.hb_state==ShopAppData.HbState.hb_state_common; i++) {
        	MyUtil.sleep(1000);
        }
		LYLog.poll("HeartBeatService, heartBeat",
				"cnt=" + cnt + ",isRunning=" + ShopAppData.isRunning);
        if (ShopAppData.hb_state == ShopAppData.HbState.hb_state_common) {
			boolean bHeartBeat = false;
			if (ShopAppData.isRunning) {
				// Two attempts, each waiting up to 1 s for a pong inside heartBeat(). A
				// disconnected notice follows each failed attempt, and a connected notice follows
				// the first success.
				for (i = 0; i < 2; i++) {
					if (ShopAppData.client.heartBeat()) {
						bHeartBeat = true;
						NotifyReactNative.notifyWebSocketConnetcted();
						break;
					}else {
						NotifyReactNative.notifyWebSocketDisConnetcted();
					}
				}
				// compareAndSet lets only one caller start a reconnect; reconnect() clears the
				// flag when it returns.
				if (bHeartBeat == false && ShopAppData.isRunning && ShopWebSocketClient.bReConnecting.compareAndSet(false, true)) {
					LYLog.w("Heatbeat Fail",
							"!!!!!websocket reconnect() !!!!!");
					ShopAppData.client.reconnect();
				}
			}
			return;
          } else if (ShopAppData.hb_state == ShopAppData.HbState.hb_state_idle){//one call finished
			boolean bHeartBeat = false;
			for (i = 0; i < 3; i++) {
				LYLog.i("HeartBeatService", "CALL_STATE_IDLE heartBeat() i="
						+ i);
				long startTime = System.currentTimeMillis();
				if (ShopAppData.client.heartBeat()) {
					NotifyReactNative.notifyWebSocketConnetcted();
					bHeartBeat = true;
					break;
				}
				// If the attempt came back in under 800 ms, for example because heartBeat()
				// returns false at once while not connected, wait 1 s so the three attempts are
				// not used up instantly.
				if (System.currentTimeMillis() - startTime < nTime)
					MyUtil.sleep(1000);
			}
			if (bHeartBeat == false && ShopAppData.isRunning
					&& ShopWebSocketClient.bReConnecting.compareAndSet(false, true)) {
				LYLog.w("onCallStateChanged() after IDLE Heatbeat Fail",
						"!!!!!websocket reconnect() !!!!!");
				ShopAppData.client.reconnect();
			}
			// Back to common, so the next pass takes the normal wait-and-ping path.
			ShopAppData.hb_state = ShopAppData.HbState.hb_state_common;
			return;
		}else if(ShopAppData.hb_state == ShopAppData.HbState.hb_state_offhook){	
			// During offhook the loop stops at the first failed ping and reports a disconnect, but
			// it starts no reconnect.
			for (i = 0; i < 3; i++) {
				LYLog.i("HeartBeatService",
						"CALL_STATE_OFFHOOK heartBeat() i=" + i);
				long startTime = System.currentTimeMillis();
				if (!ShopAppData.client.heartBeat()) {
					NotifyReactNative.notifyWebSocketDisConnetcted();
					break;
				}
				if (System.currentTimeMillis() - startTime < nTime)
					MyUtil.sleep(1000);
			}
			ShopAppData.hb_state = ShopAppData.HbState.hb_state_common;
			return;
		}
        
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Service:onDestroy");
    }

}
