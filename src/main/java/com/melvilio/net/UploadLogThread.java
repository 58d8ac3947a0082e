/*
 * Uploads one log file named by the server. run reads ShopAppData.uploadLogName and builds a path
 * under ShopAppConfig.logPath. It refuses any name whose resolved path falls outside that folder,
 * and otherwise sends the file through UploadClient with a token made from the employee number and
 * the current time.
 */
package com.melvilio.net;

import com.ly.utils.upload.UploadClient;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.LYLog;
import com.melvilio.common.MyUtil;

import java.io.File;
import java.io.IOException;

public class UploadLogThread extends Thread {
	@Override
	public void run() {
        String logName = ShopAppData.uploadLogName;
        String logPath = ShopAppConfig.logPath + "/" +logName;
        if (logName == null || !isInLogFolder(logPath)) {
            LYLog.w("UploadFile","the file is not in the log folder");
            return;
        }
		uploadLog(logName, logPath);
	}

	/**
	 * Resolves both paths canonically, which removes '..' segments and follows symlinks, then
	 * walks up from the file's parent looking for the log folder. For example, 'a/b' is accepted
	 * as a subfolder, while 'a/../../x' resolves above the folder and is rejected. An IOException
	 * while resolving also rejects the path.
	 */
	private static boolean isInLogFolder(String logPath) {
		try {
			File base = new File(ShopAppConfig.logPath + "/").getCanonicalFile();
			File parent = new File(logPath).getCanonicalFile().getParentFile();
			while (parent != null) {
				if (parent.equals(base)) {
					return true;
				}
				parent = parent.getParentFile();
			}
		} catch (IOException e) {
			LYLog.w("UploadFile","cannot resolve log path: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns the upload client's result text, or null when the file does not exist.
	 */
	public String uploadLog(String newLogName, String logPath){
        File file = new File(logPath);
        String rs=null;
        if(!file.exists()){
            LYLog.w("UploadFile","the file is not existed");
        } else{
            UploadClient uploadClient = new UploadClient();
            // This one timestamp string feeds the token and is also sent with the upload.
            String date = MyUtil.getDateTimeStr("yyyyMMddHHmmss");
            String token = MyUtil.getMD5String(ShopAppData.employeeNum,date);
        	rs = uploadClient.logUploadFile("1", ShopAppData.employeeNum, date, newLogName, token, logPath);
            if(!rs.equals("Failure")){
            	LYLog.i("UploadFile","uploadLog() OK, result = "  + rs);
            }else {
            	LYLog.i("UploadFile","uploadLog() Fail ! result = "  + rs);
			}
        }
		return rs;
	}
}
