/*
 * Hosts the React Native screen named by getMainComponentName and sets up the native side around
 * it. onCreate shows a splash screen, starts JPush and checks the external-storage write
 * permission. Once that permission is granted, either at once or later through
 * onRequestPermissionsResult, the audio and picture folders from ShopAppConfig are created; a
 * denial shows a dialog that offers the app's system settings page. onResume takes a screen wake
 * lock that onPause releases, and passes URL-scheme data stored in ShopAppData by ShadowActivity
 * to React once the bridge is active. The volume keys are routed to the music stream through an
 * AudioManager fetched in onStart.
 */
package com.melvilio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.cboy.rn.splashscreen.SplashScreen;
import com.facebook.react.ReactActivity;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.Contact;
import com.melvilio.react_module.NotifyReactNative;
import com.melvilio.react_module.ToastModule;

import java.io.File;

public class MainActivity extends ReactActivity {


    /**
     * Only this permission is checked, but startRequestPermision asks for read access together
     * with it.
     */
    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private AudioManager am = null;

    private PowerManager.WakeLock wakeLock;

    /**
     * Static handle to the running instance, assigned in getMainComponentName rather than
     * onCreate, so it stays null until that method has been called.
     */
    public static MainActivity mainActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the splash is up before the React view is attached.
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        JPushInterface.init(this);
        // Either creates the folders now or opens the system permission prompt, whose answer comes
        // back in onRequestPermissionsResult.
        checkWrite();

        Log.d("SCHEME", "----onCreate----");


    }


    private void checkWrite() {
        if (checkPermission(WRITE_STORAGE)) {
            createFolder();
        } else {//执行时会弹出系统授权窗口
            startRequestPermision(WRITE_STORAGE);
        }
    }

    /**
     * mkdirs also creates missing parents, so the shared app folder under Downloads appears as
     * well; folders that already exist are left alone.
     */
    private void createFolder() {
        File destDir = new File(ShopAppConfig.audioPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        File cacheDir = new File(ShopAppConfig.cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }


    }

    /**
     * Also reused as the request code when the settings page is opened, so the same value ties
     * both flows together.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    //6.0后获取文件读写权限函数
    private boolean checkPermission(String permissions) {
        // Starts true so that below API 23 (M), where permissions are granted at install, the
        // folders are created without a request; the log call on that branch only records the
        // status.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断是否有读写权限
            if (ContextCompat.checkSelfPermission(this, WRITE_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, WRITE_STORAGE));
            } else {
                Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, WRITE_STORAGE));
                granted = false;
            }
        } else {//Android 版本低于6.0
            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, WRITE_STORAGE));
        }
        return granted;
    }

    private void startRequestPermision(String permissions) {
        // Both permissions are requested, but onRequestPermissionsResult looks only at
        // grantResults[0], the write permission listed first.
        ActivityCompat.requestPermissions(this, new String[]{WRITE_STORAGE, "android.permission.READ_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // shows the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createFolder();
            } else {
                showTipGoSetting();
            }
        }
    }

    private void showTipGoSetting() {
        // Not cancelable, so it closes only through a button: the positive one opens the app's
        // settings page and the negative one just dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("读写权限不可用")
                .setMessage("请在-应用设置-权限-中，允许APP使用读写权限来测试")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    //跳转到设置界面去设置权限功能
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with this app's package name makes the details-settings action open
        // this app's own page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {

        mainActivity = this;
        // Must equal the component name registered on the JavaScript side, or nothing is rendered.
        return "AdviserForSAAS";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN://降低音量键
                // FLAG_SHOW_UI shows the system volume panel, and returning true consumes the key
                // so the default handling does not adjust a second time.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP://提高音量键
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 初始化AudioManager
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


    }

    @Override
    protected void onResume() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // SCREEN_BRIGHT keeps the screen on and bright while the lock is held; ON_AFTER_RELEASE
        // keeps it on a little longer after onPause releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "DPA");
        wakeLock.acquire();
        super.onResume();
        JPushInterface.onResume(this);

        //删除小顾号
        Contact.deleteContact("小顾", getApplicationContext());

        // Delivery of the stored URL-scheme data waits until a React context exists and the
        // running flag is set.
        if (ToastModule.reactContext != null && ShopAppData.schemeData != "") {
            if (ShopAppData.isRunning) {
                boolean bHasActive = ToastModule.reactContext.hasActiveCatalystInstance();
                Log.d("SCHEME", "onResume: schemeData=" + ShopAppData.schemeData + ",bHasActive=" + bHasActive);
                // schemeData is cleared only after it has been delivered, so if the bridge is not
                // active yet the data stays for a later resume.
                if (bHasActive) {
                    NotifyReactNative.notifyCallXiaogu(ShopAppData.schemeData);
                    ShopAppData.schemeData = "";
                }
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);

        // The null check covers a pause that comes before any resume has created the lock.
        if (wakeLock != null) {
            wakeLock.release();
        }

    }
}
