/*
 * Robolectric tests of MainActivity's start-up: the storage request and what granting or denying
 * it does, and the splash dialog hidden through the React module. They also cover the volume keys,
 * the screen wake lock, removal of the temporary contact, and a scheme launch that reaches JS only
 * once the service runs. reset clears the running flag, the pending scheme data and the cache
 * folder, so each test starts without them.
 */
package com.melvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;

import com.cboy.rn.splashscreen.SplashScreenModule;
import com.melvilio.app_global.ShopAppConfig;
import com.melvilio.app_global.ShopAppData;
import com.melvilio.react_module.ToastModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The full permission name, as the activity requests it.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void reset() {
        ShopAppData.isRunning = false;
        ShopAppData.schemeData = "";
        // delete removes only a file or an empty folder, and the first test's check that the cache
        // folder is absent depends on that.
        new File(ShopAppConfig.cachePath).delete();
    }

    @Test
    public void storageAskedThenFoldersMadeOrSettingsOffered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup without the permission makes the activity request WRITE first and create no
        // folders yet.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File(ShopAppConfig.cachePath).exists());

        // Request code 101 with a granted result makes the activity create both the cache and the
        // audio folders.
        activity.onRequestPermissionsResult(101, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(ShopAppConfig.cachePath).isDirectory());
        assertTrue(new File(ShopAppConfig.audioPath).isDirectory());

        // A denial shows a dialog whose positive button opens this app's details page in system
        // settings.
        activity.onRequestPermissionsResult(101, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        shadowOf(activity).clearNextStartedActivities();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.melvilio"), settings.getData());
    }

    @Test
    public void startsWithSplashAndModulesAndFoldersWhenStorageHeld() {
        // With the permission already held, the activity requests nothing and creates the folders
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertTrue(new File(ShopAppConfig.cachePath).isDirectory());

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The activity publishes itself in a static field during setup.
        assertEquals(MainActivity.mainActivity, activity);
        // Hiding goes through the native module, as JS would do, so ToastModule.reactContext must
        // already exist once setup returns.
        ToastModule.reactContext.getNativeModule(SplashScreenModule.class).hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void volumeKeysChangeMusicStream() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // From volume 5, one volume-up gives 6 and two volume-downs give 4. Each key moves the
        // music stream one step, and onKeyDown reports it as handled.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void screenKeptBrightOnlyWhileResumed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The latest wake lock is the activity's. It is held after resume and released by pause.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        main.pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void temporaryContactDeletedOnResume() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first delete the shadow resolver recorded comes from start-up and matches raw
        // contacts by the temporary contact's name.
        ShadowContentResolver.DeleteStatement delete = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, delete.getUri());
        assertArrayEquals(new String[]{"小顾"}, delete.getSelectionArgs());
    }

    @Test
    public void schemeReachesJsOnlyOnceServiceRuns() {
        // The scheme activity forwards to MainActivity with an intent that still carries the URI,
        // which the next step hands to MainActivity.
        Robolectric.buildActivity(ShadowActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("melvilio://call?sid=7"))).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        // While isRunning is false, the URI is only kept in ShopAppData.schemeData and no event is
        // sent.
        assertEquals(0, Events.count("callXiaogu"));
        assertEquals("melvilio://call?sid=7", ShopAppData.schemeData);

        ShopAppData.isRunning = true;
        // The first resume after isRunning turns true sends the URI once and clears schemeData, so
        // the next resume sends nothing; Events counts what was emitted.
        main.pause().resume();
        assertEquals("melvilio://call?sid=7", Events.last("callXiaogu"));
        assertEquals("", ShopAppData.schemeData);
        main.pause().resume();
        assertEquals(1, Events.count("callXiaogu"));
    }
}
