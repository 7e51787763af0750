/*
 * Polls for a network connection on a background timer from the moment this activity is created,
 * then runs one round of Marketing Cloud setup and stops polling. onCreate fetches the SDK
 * instance and starts the timer. Each tick checks NetworkManager, and on the first tick that finds
 * a network it starts registerETEventBus, reads the region message manager and asks
 * PermissionManager for fine location, whose grant turns on geofence messaging. The shared
 * intervalTimer field lets either that tick or onDestroy cancel the timer, whichever comes first.
 */
package com.telnovik.mobile;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.telnovik.mobile.managers.NetworkManager;
import com.telnovik.mobile.managers.PermissionManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.util.Timer;
import java.util.TimerTask;

public class ETRegisterService extends AppCompatActivity {
    private static final String TAG = "ETRegisterService";

    /**
     * Assigned in onCreate before startTimer, so it is already set when the first tick reads it.
     */
    MarketingCloudSdk marketingCloudSdk;
    /**
     * Non-null only between startTimer and the first stopTimerTask, which cancels it and clears
     * it.
     */
    private Timer intervalTimer;
    private TimerTask intervalTimeTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        marketingCloudSdk = MarketingCloudSdk.getInstance();
        startTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimerTask();
    }

    private void startTimer() {
        intervalTimer = new Timer();
        initializeIntervalTimerTask();
        // First run after 1 ms, then every 180 ms on the Timer's own background thread, not the
        // main thread; polling goes on until a tick finds a network or the activity is destroyed.
        intervalTimer.schedule(intervalTimeTask, 1, 180);
    }

    /**
     * Called from the timer's own task as well as from onDestroy, one at a time. Nulling the field
     * makes the second call a no-op.
     */
    private synchronized void stopTimerTask() {
        if (intervalTimer != null) {
            intervalTimer.cancel();
            intervalTimer = null;
        }
    }

    private void initializeIntervalTimerTask() {
        intervalTimeTask = new TimerTask() {
            public void run() {
                // A tick with no network does nothing and leaves the timer running, so the next
                // tick retries.
                if (NetworkManager.isNetworkAvailable(ETRegisterService.this)) {
                    try {
                        registerETEventBus();
                        // The returned manager is not kept; handleGranted fetches it again through
                        // getInstance.
                        marketingCloudSdk.getRegionMessageManager();
                        // On grant, geofence messaging is enabled and any exception, a
                        // SecurityException included, is logged instead of thrown; a rationale
                        // leads straight to a new request; a denial is only logged.
                        PermissionManager.PermissionRequest locationRequest = new PermissionManager.PermissionRequest("location",
                                new PermissionManager.PermissionCallback() {
                                    @Override
                                    public void handleGranted() {
                                        Log.i(TAG, "handleGranted()");
                                        try {
                                            MarketingCloudSdk.getInstance().getRegionMessageManager().enableGeofenceMessaging();
                                        } catch (SecurityException se) {
                                            Log.e(TAG, se.getMessage(), se);
                                        } catch (Exception e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }

                                    @Override
                                    public void handleRationale(PermissionManager.PermissionRationalRetryBehavior retry) {
                                        Log.w(TAG, "handleRationale()");
                                        retry.requestAgain();
                                    }

                                    @Override
                                    public void handleDenied() {
                                        Log.w(TAG, "handleDenied()");
                                    }
                                }, Manifest.permission.ACCESS_FINE_LOCATION);

                        new PermissionManager(ETRegisterService.this, new PermissionManager.PermissionRequest[]{locationRequest})
                                .requestPermission("location");
                    } catch (Exception e ) {
                        Log.e("ERROR>>>",e.getMessage(),e);
                    }
                    // Reached whether the setup above succeeded or threw, so setup is attempted on
                    // one tick only and the timer stops after it.
                    stopTimerTask();

                }
            }
        };
    }

    /**
     * Reads the debug preference on an AsyncTask worker thread and returns "1" on success or "0"
     * if reading it or raising the log level threw; onPostExecute only logs that status.
     */
    public void registerETEventBus() {
        new AsyncTask<Void,Void,String>()
        {
            @Override
            protected String doInBackground(Void... voids) {
                String taskOutput = "1";
                try {
                    // Enables SDK debug logging when the debug preference is set
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean isDebug = sp.getBoolean("debug_pref_enable_debug",false);
                    if (isDebug) {
                        MarketingCloudSdk.setLogLevel(Log.DEBUG);
                    }
                } catch (Exception e) {
                    taskOutput = "0";
                    // Lower Log priorities are more verbose, so the error is written only when the
                    // SDK level is ERROR or more verbose.
                    if (MarketingCloudSdk.getLogLevel() <= android.util.Log.ERROR) {
                        Log.e("ERROR>>>", e.getMessage(), e);
                    }
                }
                return taskOutput;
            }

            @Override
            protected void onPostExecute(String status)
            {
                Log.d("TAG>>>", status);
            }
        }.execute();

    }
}
