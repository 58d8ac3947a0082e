/*
 * Receives an intent opened through a URL scheme, stores its scheme and full data URI in
 * ShopAppData, starts MainActivity and then finishes itself.
 */
package com.melvilio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melvilio.app_global.ShopAppData;

public class ShadowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        String scheme = it.getScheme();
        Uri uri = it.getData();

        Log.d("SCHEME", "scheme:" + scheme);

        Intent mainIt = new Intent(this, MainActivity.class);
        startActivity(mainIt);

        // Writing these fields after startActivity still works, because MainActivity.onResume runs
        // on the same main thread only after this onCreate has returned.
        ShopAppData.calledScheme = scheme;
        ShopAppData.schemeData = uri.toString();

        finish();
    }
}
