/*
 * Receives push broadcasts, lets GcmReceiver handle the intent first, then adds one to a stored
 * push counter and logs every extra of the intent. The counter is read, incremented and written
 * back, so a stored 4 becomes 5.
 */
package com.telnovik.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmReceiver;
import com.telnovik.mobile.managers.SharedPreferenceManager;

public class PushReceiver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Bundle extras = intent.getExtras();

        // get Push Count
        int vPushCount = SharedPreferenceManager.getIntValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT, context.getApplicationContext());
        vPushCount = vPushCount + 1;
        // write Push Count
        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT, vPushCount, context.getApplicationContext());


        // DEBUG Code
        for (String key : extras.keySet()) {
            Log.e("PUSH", "onReceive: " + key + " : " + extras.get(key));
        }
    }
}
