/*
 * Relays a broadcast to ContainerActivity, passing on its "STATS" serializable extra;
 * ContainerActivity only runs the superclass onCreate.
 */
package com.telnovik.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TransferCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, ContainerActivity.class);
        i.putExtra("STATS",intent.getSerializableExtra("STATS"));
        // A receiver's context is not an activity, and starting an activity from such a context
        // requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    public static class ContainerActivity extends AppCompatActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

}
