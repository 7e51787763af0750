/*
 * Shows one web or SMS screen inside a drawer layout, picking the fragment from the static url and
 * applicationName fields, or else from the stored "My Messages" entry. onCreate reads stored ids,
 * asks for location and opens the first fragment. onResume consumes push extras once, lowers the
 * stored push count and opens the pending direct URL. onStop and onRestart together time the stay
 * in the background and return to the tab screen after thirty minutes, and the options menu
 * reopens the messages screen.
 */
package com.telnovik.mobile.ui;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.telnovik.mobile.GPSTracker;
import com.telnovik.mobile.MainApplication;
import com.telnovik.mobile.R;
import com.telnovik.mobile.helpers.UIHelper;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.URLManager;
import com.telnovik.mobile.models.Application;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ItemActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Static and shared: it sets the initial title and selects the SMS screen when it is
     * "Subscribe".
     */
    public static String applicationName = "";
    private static int loadingUrlTag;
    private String latitude;
    private String longitude;
    private String subscriberId = null;
    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    private int LOCATION = 123;
    private String promoCode, deviceId,messageURL="";
    /**
     * Set in onStop and read in onRestart to measure the time spent in the background.
     */
    private Long WentTime;

    NotificationManager notificationManager;


    /**
     * Static target read by onCreate; a non-null value opens it directly in a web fragment.
     */
    public static String url;
    static String appStoreURL = "https://play.app.goo.gl/?link=https://play.google.com/store/apps/details?id%3Dcom.inhancetechnology.grip%26ddl%3D1%26pcampaignid%3Dweb_ddl_1";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));

        promoCode = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.PROMO,
                getApplicationContext());

        // A missing promo code is kept as an empty string rather than null.
        promoCode = promoCode != null ? promoCode : "";

        deviceId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.DEVICE_ID,
                getApplicationContext());

        subscriberId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID,
                getApplicationContext());

        mTitle = applicationName;

        getLocationInformation();


        // Read before openApplication, which passes a non-empty value to the new fragment under
        // the same "_od" key.
        messageURL = getIntent().getStringExtra("_od");

        openApplication(url);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Example: thirty-one minutes away is 1,860,000 ms, above the 1,800,000 ms limit, so the
        // tab screen opens and this activity finishes; exactly thirty minutes does not trigger it.
        Long tick =  System.currentTimeMillis() - WentTime;

        // Back to the main screen after 30 minutes in the background
        if (tick > (30*60*1000))
        {
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);

            this.finish();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        WentTime  = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {
            // The first resume that sees extras lowers the stored push count by one, to zero at
            // least, and drops the extras. The grid shows the count only while it is above zero.
            if (getIntent().getExtras() != null) {
                // Extras are dropped first so a later resume of the same intent does not decrement
                // again.
                getIntent().replaceExtras((Bundle) null);

                int pushCount = SharedPreferenceManager.getIntValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT,
                        getApplicationContext());

                pushCount = Math.max(pushCount - 1, 0);

                SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT,
                        pushCount, getApplicationContext());


                // This local url hides the static field, so the static target is left unchanged.
                String url = MainApplication.OPEN_DIRECT_URL;
                boolean startsWithDomain;
                boolean startsWithURLPrefix;

                if (url != null) {

                    startsWithDomain = url.startsWith(getString(R.string.Domain));
                    startsWithURLPrefix = url.startsWith(getString(R.string.UrlPrefix));

                    if (startsWithDomain || startsWithURLPrefix) {   /*Only URLs on the app's domain or with its URL prefix get modified*/

                        url = URLManager.getOpenDirectModifiedURL(url, ItemActivity.this);
                    }
                }

                // Cleared before opening so the direct URL is used at most once; when it was null,
                // openApplication falls back to the applicationName branches.
                MainApplication.OPEN_DIRECT_URL = null;
                openApplication(url);
            }
        }catch (Exception e){
            // Any failure here is only logged, leaving the current fragment in place.
            Log.e("ERROR>>>",e.getMessage(),e);
        }
    }

    /**
     * Opens the store address as a new task, since the context need not be an activity; when no
     * activity can handle it, the same address goes to openBrowser.
     */
    public static void openGooglePlay(Context context) {
        try {

            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreURL));
            myAppLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            openBrowser(context, appStoreURL);
        }
    }


    /**
     * Starts the viewer only when some activity resolves the intent; otherwise nothing happens and
     * no error is reported.
     */
    public static void openBrowser(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (i.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(i);
        }
    }

    public static void setLoadingUrlTag(int loadingUrlTag) {
        ItemActivity.loadingUrlTag = loadingUrlTag;
    }

    private void getLocationInformation() {

        // Above API 22, location is a runtime permission; on older versions it is granted at
        // install, so the coordinates are read directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (ContextCompat.checkSelfPermission(this,
                    ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                getLatLong();

                MarketingCloudSdk.getInstance().getRegionMessageManager().enableGeofenceMessaging();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    ACCESS_FINE_LOCATION)) {

                // The rationale toast comes before the request so the user sees why it is asked
                // again.
                UIHelper.makeLongToast(this, getString(R.string.LacationPermissionMessage));

                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, LOCATION);
            } else {

                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, LOCATION);
            }

        } else {
            getLatLong();

            MarketingCloudSdk.getInstance().getRegionMessageManager().enableGeofenceMessaging();
        }

    }

    /**
     * Fills latitude and longitude as strings, or with empty strings when no location is
     * available, and stops the tracker after one read.
     */
    public void getLatLong() {

        GPSTracker gpsTracker = new GPSTracker(ItemActivity.this);

        if (gpsTracker.canGetLocation()) {
            longitude = String.valueOf(gpsTracker.getLongitude());
            latitude = String.valueOf(gpsTracker.getLatitude());
            gpsTracker.stopUsingGPS();
        } else {
            longitude = "";
            latitude = "";



        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {


        // An empty result array, as when the request is cancelled, falls through to the
        // superclass; a grant here reads the coordinates.
        if (requestCode == LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getLatLong();
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    /**
     * Chooses the fragment: a given URL wins, then the "Subscribe" name gives the SMS screen, and
     * anything else opens the stored "My Messages" entry with its URL rewritten by URLManager. The
     * chosen fragment replaces whatever is in the container.
     */
    public void openApplication(String url){

        Fragment fragment = null;

        if (url != null) {

            // The URL is handed over through a static setter before the fragment is created.
            ItemFragment.setWebViewUrl(url);
            fragment = new ItemFragment();

        } else if (applicationName.equals("Subscribe")) {

            fragment = new SMSFragment();

        } else {

            fragment = new ItemFragment();
           List<Application> applicationList= SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS,
                    getApplicationContext()).getApplications();

            Application application=Application.getApplication("My Messages",applicationList);
            mTitle = application.getName();

            ItemFragment.setWebViewUrl(URLManager.getModifiedUrl(application.getApplicationUrl(), this));


        }

        // The message URL goes to the fragment as arguments, whichever branch chose it.
        if(!TextUtils.isEmpty(messageURL)) {

            Bundle bundle = new Bundle();
            bundle.putString("_od", messageURL);

            fragment.setArguments(bundle);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();


    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed and reported as handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu and title are set only while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.item, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {

            // Example: picking the message item sets applicationName to "My Messages" and clears
            // messageURL, so openApplication(null) takes the last branch with no "_od" argument.
            if(TextUtils.equals(item.getTitle(), getString(R.string.action_Message))){

                mTitle = "My Messages";
                applicationName = "My Messages";
                messageURL ="";
                restoreActionBar();

                openApplication(null);
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
