/*
 * Routes GCM broadcasts to a fixed intent service class by overriding the service-name lookup of
 * the library's broadcast receiver.
 */
package com.norlanex.unity;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CustomGCMBroadcastReceiver extends GCMBroadcastReceiver {
    private static final String TAG = CustomGCMBroadcastReceiver.class.getSimpleName();

    private static final String SERVICE_NAME = "com.norlanex.unity.GCMIntentService";

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        Log.v(TAG, "getGCMIntentServcieClassName");
        // The same name is returned for every context, so the service must exist under exactly
        // this class name.
        return SERVICE_NAME;
    }
}
