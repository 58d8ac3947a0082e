/*
 * Static helpers the app shares: a sleep that does not throw, a network check, timestamp text, an
 * MD5 token, dialling through the temporary contact, and uploading a queued recording. context
 * must be set by MainApplication.onCreate before isNetworkAvailable or dial runs; otherwise both
 * throw on the null context.
 */
package com.melvilio.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ly.utils.upload.UploadClient;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.data_access.UploadNode;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyUtil {
    //应用上下文，由MainApplication设置
    public static Context context = null;

    public static void sleep(long millis) {
        try {
            // An interrupt is logged and swallowed, so the method returns early and the thread's
            // interrupt status stays cleared.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public static String getDateTimeStr(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device language. A new formatter per call
        // avoids sharing a SimpleDateFormat across threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Hex MD5 of a followed by b.
     */
    public static String getMD5String(String a, String b) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte x : MessageDigest.getInstance("MD5").digest((a + b).getBytes("UTF-8"))) {
                // x & 0xff turns the signed byte into 0..255, so %02x writes two lowercase hex
                // digits per byte, 32 characters in all.
                sb.append(String.format("%02x", x & 0xff));
            }
        } catch (Exception e) {
            // If the digest or the encoding fails, the builder is usually still empty and an empty
            // string is returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Keeps sid for the call record, saves name as a contact for number and dials it.
     */
    public static void dial(String number, String sid, String name) {
        // sid is stored before dialling so CallStateListener can attach it to the record when this
        // call goes idle.
        ShopAppData.sid = sid;
        Contact.addContact(name, number, context);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // NEW_TASK is needed because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uploads the node's recording from ShopAppConfig.audioPath ("2" is the audio type, "1" the
     * log type). Returns its URL, or null when the upload failed.
     */
    public static String uploadFile(UploadNode node) {
        String date = getDateTimeStr("yyyyMMddHHmmss");
        // The same date string goes into both the token and the request.
        String token = getMD5String(ShopAppData.employeeNum, date);
        String rs = new UploadClient().logUploadFile("2", ShopAppData.employeeNum, date, node.getSid(), token,
                ShopAppConfig.audioPath + "/" + node.getFileName());
        LYLog.i("UploadFile", "uploadFile() result = " + rs);
        // Only the exact reply Failure maps to null; any other reply, including null, is returned
        // as it is.
        return "Failure".equals(rs) ? null : rs;
    }
}
