/*
 * Boots the app process. A React Native host loads the splash-screen package and ShopReactPackage.
 * onCreate then hands the application context to MyUtil, opens the upload-queue database, picks
 * the folder that call recordings are read from, and registers CallStateListener for call-state
 * changes. The order in onCreate matters: the listener reads ShopAppData.preAudioPath and
 * ShopAppData.dataHelper when a dialled call ends, and MyUtil.dial and isNetworkAvailable use the
 * context.
 */
package com.melvilio;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cboy.rn.splashscreen.SplashScreenReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.common.CallStateListener;
import com.melvilio.common.MyUtil;
import com.melvilio.data_access.DataHelper;
import com.melvilio.react_module.ShopReactPackage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: the React host with its packages, the upload queue's database, the folder the
 * phone records calls into, and the call-state listener.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new SplashScreenReactPackage(), new ShopReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyUtil.context = this;
        ShopAppData.dataHelper = new DataHelper(this);
        // A model match wins over the file check. Otherwise the SD-card path is used only if it
        // already exists on disk, and the no-SD-card path is the fallback, so preAudioPath is
        // never left unset.
        if (ShopAppConfig.vivoModel.equals(Build.MODEL)) {
            ShopAppData.preAudioPath = ShopAppConfig.audioPathVivo;
        } else if (new File(ShopAppConfig.audioPathWithSDCard).exists()) {
            ShopAppData.preAudioPath = ShopAppConfig.audioPathWithSDCard;
        } else {
            ShopAppData.preAudioPath = ShopAppConfig.audioPathNoSDCard;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registration comes last, after preAudioPath and dataHelper are assigned, because an idle
        // event that ends a dialled call reads both.
        tm.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
