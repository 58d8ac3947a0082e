/*
 * Works through the stored call-record upload nodes from ShopAppData.dataHelper while
 * ShopAppData.isCallIdle stays true. Each pass handles only the first node. It notifies React
 * Native of a record without audio, uploads the audio file and stores its URL, or notifies an
 * already stored URL, and each notification uses one unit of the shared nNotifyNRUpload budget. It
 * pauses about 3 s between passes and stops when no records remain, when isRunning turns false, or
 * when an exception is thrown.
 */
package com.melvilio.net;

import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.LYLog;
import com.melvilio.common.MyUtil;
import com.melvilio.data_access.DataHelper;
import com.melvilio.data_access.UploadNode;
import com.melvilio.react_module.NotifyReactNative;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class UploadRecordThread extends Thread{
	
	@Override
	public void run() {
		LYLog.i("UploadRecordThread","---- UploadRecordThread begin Run ---- ");
		try {
			while(ShopAppData.isCallIdle) {
				ArrayList<UploadNode> nodeList = ShopAppData.dataHelper.selectAll();
				int nRecordCount = nodeList.size();
				boolean isNetworkConnected = MyUtil.isNetworkAvailable();
				LYLog.poll("UploadRecordThread", "count =" + nodeList.size() + ", isNetworkConnected = " + isNetworkConnected);
				// With records but no network this pass does nothing and the thread waits to try
				// again; with no records the loop ends.
				if (nRecordCount > 0&& isNetworkConnected){
					UploadNode node = nodeList.get(0);
					LYLog.poll("UploadRecordThread", "node detail: " + node.toString());
					// audioTime 0 marks a record without audio: only a notification is sent, and
					// the node is not changed here.
					if (node.audioTime == 0 && ShopAppData.nNotifyNRUpload > 0) {
						ShopAppData.nNotifyNRUpload--;
						if(node.startTime == null){
							LYLog.e("UploadRecordThread", "startTime is NULL NULL why ?");
							// A missing start time is replaced with the current time, so the
							// notification always has a date.
							node.startTime = new Date();
						}
						NotifyReactNative.notifyUploadCallRecord(node.sid, node.durationTime,
							node.startTime, node.isBack);
					}else if(node.audioAliUrl == 0) {
						String fpath = ShopAppConfig.audioPath  +"/"+
								node.getFileName();
						File file = new File(fpath);
						if(file.exists() && file.isFile()){
							// A null URL counts as a failed upload.
							String url = MyUtil.uploadFile(node);
							if(url != null) {
								if (node.audioTime > 0 && ShopAppData.nNotifyNRUpload > 0) {
									ShopAppData.nNotifyNRUpload--;
									NotifyReactNative.notifyUploadFile(node.getSid(), url);
								}
								// The local file is deleted only after a successful upload. The
								// node then gets audioAliUrl 1 and the URL before it is saved.
								if(file.exists())
									file.delete();
								node.audioAliUrl = 1;
								node.recordUrl = url;
								ShopAppData.dataHelper.updateUploadNode(node, DataHelper.EUpdateType.EUpdateAliUrl);
							}else {
								node.audioAliUrl = 0;
								// Failures are counted on the node; on the 1001st failure the node
								// is deleted instead of saved for another retry.
								node.uploadFailCount++;
								if (node.uploadFailCount > 1000) {
									ShopAppData.dataHelper.deleteUploadNode(node);
								}else {
									ShopAppData.dataHelper.updateUploadNode(node, DataHelper.EUpdateType.EUpdateFailCount);	
								}
							}
						}else {
							// The node expects audio (audioTime 1) but the file is gone, so it can
							// never upload and is deleted.
							if(node.audioTime == 1){
								LYLog.e("UploadRecordThread","where is my audio file  ????");	
								ShopAppData.dataHelper.deleteUploadNode(node);
							}
						}
					}else if(node.audioUrl == 0 && ShopAppData.nNotifyNRUpload > 0) {
						ShopAppData.nNotifyNRUpload--;
						NotifyReactNative.notifyUploadFile(node.sid, node.recordUrl);
					}else if (node.audioTime == 1 && node.audioAliUrl == 1 && node.audioUrl == 1){
						LYLog.e("UploadRecordThread","wrong node, impossible Run Path !!!");
						ShopAppData.dataHelper.deleteUploadNode(node);
					}
				}else if (nRecordCount == 0){
					break;
				}
				int nCount;
				if (nRecordCount > 0){
					nCount = 15;
				}else {
					nCount = 50;	
				}
				// 15 sleeps of 200 ms give about 3 s between passes. The pause is cut short when
				// isCallIdle or isRunning turns false.
				for (int i=0;i<nCount && nRecordCount > 0 && ShopAppData.isCallIdle;i++){
					if (ShopAppData.isRunning){
						MyUtil.sleep(200);
						if (!ShopAppData.isRunning)
							break;
					}else {
						break;	
					}
				}
				if (!ShopAppData.isRunning)
					break;
			}
		}catch (Exception ex) {
			// Any exception ends the loop after it is logged.
			LYLog.e("UploadFileThred","error:"+ex.getMessage());
		}
		LYLog.i("UploadRecordThread"," UploadRecordThread end Run ");
	}
}
