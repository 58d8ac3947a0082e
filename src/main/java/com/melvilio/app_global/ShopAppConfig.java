/*
 * Static configuration: names for custom statistics events, fixed call-recording folders for
 * particular device setups, a websocket server address, and app folders under the public Downloads
 * directory. The Downloads-based paths are built once, when the class loads, from APP_NAME and the
 * Downloads location at that moment. MainActivity creates the audio and picture folders, and
 * ShopAppData creates the log folder before it reads or writes the missed-call file.
 */
package com.melvilio.app_global;

import android.os.Environment;

import java.io.File;

public class ShopAppConfig {


    /**
     * Not final, but the derived paths are fixed when the class initializes, so changing this
     * later does not move audioPath, logPath, cachePath or APP_FOLDER.
     */
    public static String APP_NAME = "com.melvilio";

    public static boolean isTalkingDataOn = true;

    //用于自定义统计事件
    public static final String eventName = "cl_msg";
    //上传阿里云出现问题
    public static final String talkingdata_error_upload_ali = "xg_error_upload_ali";
    //文件拷贝出现问题
    public static final String talkingdata_error_copy_file = "xg_error_copy_file";


    //有SD卡时的录音地址
    public static final String audioPathWithSDCard = "/storage/sdcard1/Coolpad/My Records/Call Records";

    //vivo 录音地址
    public static final String audioPathVivo = "/storage/sdcard0/CallRecord";

    //vivo 手机型号
    public static final String vivoModel = "vivo X7";

    //无SD卡时的录音地址
    public static final String audioPathNoSDCard = "/storage/sdcard0/Coolpad/My Records/Call Records";

    //websocket服务器地址
    public static String websocketServer = "ws://messagebox.example/messageboxsecond/websocket";

    //下载目录
    public static final String SDCARD_PATH_PIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    //基地录音路径
    public static final String audioPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APP_NAME + File.separator + "audio" + File.separator;

    //基地 log路径
    public static final String logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APP_NAME + File.separator + "log" + File.separator;

    //基地照片路径
    public static final String cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APP_NAME + File.separator + "pic" + File.separator;

    /**
     * If Downloads is /storage/emulated/0/Download, this is
     * /storage/emulated/0/Download/com.melvilio/. audioPath, logPath and cachePath add audio/,
     * log/ and pic/, and each ends with a separator.
     */
    public static final String APP_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APP_NAME + File.separator;


}
