/*
 * Application start-up that configures and starts the Marketing Cloud SDK, settles which
 * subscriber ID becomes the SDK contact key, and passes device details to DeviceInfo. onCreate
 * loads SUBSCRIBER_ID, taking it from the older preference store on a first run, and starts the
 * SDK. When init completes, the listener saves DEVICE_ID and, if no contact key is set yet, either
 * asks DeviceInfo for a subscriber ID or commits the known one. The onRetrievalSuccess and
 * onSavedSuccess callbacks finish that exchange by storing the ID, setting the contact key and
 * clearing the stored initial-run flag. The public static fields are shared with the rest of the
 * app.
 */
package com.telnovik.mobile;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.telnovik.mobile.helpers.SDKConstants;
import com.telnovik.mobile.managers.DeviceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.serviceManager.callbacks.RetrieveSubscriberIdCallBack;
import com.telnovik.mobile.managers.serviceManager.callbacks.SaveDeviceInfoCallBack;
import com.telnovik.mobile.managers.serviceManager.stubs.DeviceInfo;
import com.telnovik.mobile.managers.serviceManager.stubs.ExactTargetPushMessage;
import com.telnovik.mobile.ui.ItemActivity;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.Region;
import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.proximity.ProximityMessageResponse;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.Registration;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.Locale;
import java.util.Random;

public class MainApplication extends Application implements RegistrationManager.RegistrationEventListener
        ,RegionMessageManager.GeofenceMessageResponseListener
        , RegionMessageManager.ProximityMessageResponseListener
        , RetrieveSubscriberIdCallBack
        , SaveDeviceInfoCallBack {
    private static final String TAG = "MainApplication";

    /**
     * Analytics and geofencing are on and beacon proximity is off; LOCATION_ENABLED also gates the
     * listener registration in onCreate.
     */
    private static final boolean ANALYTICS_ENABLED = true;
    private static final boolean PROXIMITY_ENABLED = false;
    private static final boolean LOCATION_ENABLED = true;

    /**
     * Given to every MCBeacon built in onProximityMessageResponse, in place of the region's own
     * radius.
     */
    public static int BEACON_RADIUS = 10;

    /**
     * Assigned from the SDK registration in the initialisation listener; onRetrievalSuccess uses
     * it as the subscriber ID when the server returns none.
     */
    public static String DEVICE_ID;
    /**
     * Loaded in onCreate and replaced in onRetrievalSuccess. A null value means no ID is known,
     * which makes the initialisation listener ask DeviceInfo for one.
     */
    public static String SUBSCRIBER_ID;
    /**
     * Holds the URL of the most recent notification with a non-empty URL whose tap intent was
     * built.
     */
    public static String OPEN_DIRECT_URL;
    /**
     * Read once at the start of onCreate and not changed in this class when the stored flag is
     * cleared, so it keeps the value from process start.
     */
    public static boolean IS_INITIAL_RUN;
    public static boolean isAppOpned=true;

    /**
     * Filled from the Domain string resource in onCreate and empty before that.
     */
    public static String DOMAIN="";


    @Override
    public void onCreate() {
        super.onCreate();
        IS_INITIAL_RUN = SharedPreferenceManager.isInitialRun(getApplicationContext());

        DOMAIN = getString(R.string.Domain);
        Log.d("Domain",DOMAIN);
        // On a first run the ID comes from the old store's "subscriber_id" key when that key is
        // present and from the current store otherwise; later runs use only the current store.
        if(IS_INITIAL_RUN) {
            SharedPreferences mSharedOldPreferences = SharedPreferenceManager.getOldSharedPreferences(getApplicationContext());
            SUBSCRIBER_ID = mSharedOldPreferences.getString("subscriber_id", null);
            if(SUBSCRIBER_ID == null) {
                SUBSCRIBER_ID = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, getApplicationContext());
            }
        } else {
            SUBSCRIBER_ID = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, getApplicationContext());
        }

        // By default only ERROR-level SDK output is produced, and the listener below discards
        // every line it receives.
        MarketingCloudSdk.setLogLevel(Log.ERROR);
        MarketingCloudSdk.setLogListener(new MCLogListener() {
            @Override
            public void out(int level, @NonNull String tag, @NonNull String message, @Nullable Throwable exception) {

            }
        });

        // IDs, token and server URL come from SDKConstants and the feature switches from the
        // constants above; the result of init goes to the listener from getInitializationListener.
        MarketingCloudSdk.init(this, MarketingCloudConfig.builder()
                .setApplicationId(SDKConstants.getSalesforceAppId())
                .setAccessToken(SDKConstants.getSalesforceAccessToken())
                .setSenderId(SDKConstants.getFireBaseSenderId())
                .setMarketingCloudServerUrl(SDKConstants.getMarketingCloudServerUrl())
                .setMid(SDKConstants.getMID())
                .setAnalyticsEnabled(ANALYTICS_ENABLED)
                .setGeofencingEnabled(LOCATION_ENABLED)
                .setProximityEnabled(PROXIMITY_ENABLED)
                .setNotificationCustomizationOptions(getNotificationCustomizationOptions())
                .build(this), getInitializationListener());

        // requestSdk defers this block until the SDK is ready. Both the geofence and the proximity
        // listeners are registered under LOCATION_ENABLED.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void ready(@NonNull MarketingCloudSdk sdk) {
                sdk.getRegistrationManager().registerForRegistrationEvents(MainApplication.this);

                //Location notifications
                if(LOCATION_ENABLED) {
                    sdk.getRegionMessageManager().registerGeofenceMessageResponseListener(MainApplication.this);
                    sdk.getRegionMessageManager().registerProximityMessageResponseListener(MainApplication.this);
                    sdk.getRegionMessageManager().enableGeofenceMessaging();
                }

            }
        });
    }

    /**
     * The icon comes from ExactTargetPushMessage, each tapped message gets its own PendingIntent
     * to ItemActivity, and every message uses the SDK's default channel.
     */
    @NonNull
    private NotificationCustomizationOptions getNotificationCustomizationOptions() {
        ExactTargetPushMessage mExactTargetPushMessage = new ExactTargetPushMessage(this);

        return NotificationCustomizationOptions.create(mExactTargetPushMessage.getNotificationIcon(), new NotificationManager.NotificationLaunchIntentProvider() {
            @Override
            public PendingIntent getNotificationPendingIntent(@NonNull Context context, @NonNull NotificationMessage message) {
                // A random request code makes it unlikely that two notifications share one
                // PendingIntent, which under FLAG_UPDATE_CURRENT would let the later one replace
                // the earlier one's "_od" extra.
                int reqCode = new Random().nextInt();
                String imageUrl = message.url();
                Intent vIntent = new Intent(context, ItemActivity.class);
                // A message with an empty or null URL opens ItemActivity with no "_od" extra.
                if (!TextUtils.isEmpty(imageUrl)) {
                    OPEN_DIRECT_URL = message.url();
                    String devId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.DEVICE_ID, getApplicationContext());
                    String subscId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, getApplicationContext());

                    // A URL containing openImageDirectUrl gets device and user parameters
                    // appended: for example, a URL ending in ?x=1 becomes
                    // ?x=1&make=<vendor>&model=<model>&userDeviceId=<id>&userSubscriberId=<id>,
                    // followed by appOS, reqSrc, empty promo, lat and long, then fixed build and
                    // version values. Other URLs are passed through unchanged.
                    if(imageUrl.contains("openImageDirectUrl"))
                    {
                        String vendorVal = "&make=" + DeviceManager.getVendor();
                        String modelVal = "&model=" + DeviceManager.getDeviceModel();

                        String userDeviceIdVal = "&userDeviceId=" + devId;
                        String userSubscriberIdVal = "&userSubscriberId=" + subscId;

                        String appOsVal="&appOS="+DeviceManager.getOS();
                        String reqSrcVal="&reqSrc=gowApp";

                        String promoCodeVal="&promo=";
                        String latitudeVal="&lat=";
                        String longitudeVal="&long=";
                        String buildNoVal="&appBuildNo=415";
                        String versionNoVal="&appVersion=2.25.0";

                        String od=imageUrl+vendorVal;
                        od+=modelVal;
                        od+=userDeviceIdVal;
                        od+=userSubscriberIdVal;
                        od+=appOsVal;
                        od+=reqSrcVal;
                        od+=promoCodeVal;
                        od+=latitudeVal;
                        od+=longitudeVal;
                        od+=buildNoVal;
                        od+=versionNoVal;
                        vIntent.putExtra("_od", od);
                    }
                    else {
                        vIntent.putExtra("_od", message.url());
                    }
                }
                PendingIntent pIntent = PendingIntent.getActivity(context, reqCode, vIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                // Returns the SDK-wrapped intent rather than pIntent itself, so a tap passes
                // through the SDK's analytics redirect.
                return NotificationManager.redirectIntentForAnalytics(context, pIntent, message, true);
            }}, new NotificationManager.NotificationChannelIdProvider()

        {
            @NonNull
            @Override
            public String getNotificationChannelId(@NonNull Context context, @NonNull NotificationMessage message) {
                return NotificationManager.createDefaultNotificationChannel(context);
            }
        });
    }

    @NonNull
    private MarketingCloudSdk.InitializationListener getInitializationListener() {
        return new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(@NonNull InitializationStatus status) {
                // An unusable status only logs the unrecoverable exception; none of the setup
                // below runs.
                if (status.isUsable()) {
                    Log.e(TAG, "Marketing Cloud SDK init success.");



                    MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();

                    AnalyticsManager mAnalyticsManager = sdk.getAnalyticsManager();
                    mAnalyticsManager.trackPageView("data://ReadyAimFireCompleted", "Marketing Cloud SDK Initialization Complete");



                    // Assigned before the subscriber branch below because onRetrievalSuccess,
                    // reached after a getSubscriberId call, falls back to DEVICE_ID.
                    DEVICE_ID = sdk.getRegistrationManager().getDeviceId();
                    Log.d(TAG,"Device Id - "+DEVICE_ID);
                    SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.DEVICE_ID, DEVICE_ID, getApplicationContext());

                    // Runs only while the SDK has no contact key. On a first run with no known ID,
                    // the server is asked through getSubscriberId and the answer arrives in
                    // onRetrievalSuccess. With a known ID, the ID is committed as contact key,
                    // sent with the device details to saveDeviceInfo and stored. On later runs a
                    // missing ID is requested in the same way, and the contact key is set from the
                    // stored preference.
                    if(ANALYTICS_ENABLED) {
                        if(sdk.getRegistrationManager().getContactKey() == null) {
                            if(IS_INITIAL_RUN) {
                                if (SUBSCRIBER_ID == null) {
                                    new DeviceInfo().getSubscriberId(DeviceManager.getUniqueId(MainApplication.this), MainApplication.this);
                                } else {

                                    MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                                        @Override
                                        public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                                            marketingCloudSdk.getRegistrationManager().edit()
                                                    .setContactKey(SUBSCRIBER_ID)
                                                    .commit();


                                        }
                                    });



                                    new DeviceInfo().saveDeviceInfo(DeviceManager.getUniqueId(MainApplication.this), SUBSCRIBER_ID, DeviceManager.getOS(), DeviceManager.getOSVersion(), DeviceManager.getApiLevel(), DeviceManager.getVendor(), DeviceManager.getDeviceModel(), MainApplication.this);
                                    SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, SUBSCRIBER_ID, getApplicationContext());
                                }
                            } else {
                                if (SUBSCRIBER_ID == null) {
                                    new DeviceInfo().getSubscriberId(DeviceManager.getUniqueId(MainApplication.this), MainApplication.this);
                                }
                                // The key is read from preferences when the SDK is ready; when
                                // getSubscriberId was called above, onRetrievalSuccess sets the
                                // key again with the retrieved ID.
                                MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                                    @Override
                                    public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {

                                        marketingCloudSdk.getRegistrationManager().edit()
                                                .setContactKey(SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, getApplicationContext()))
                                                .commit();
                                    }
                                });
                            }
                        }
                    }



                    // Init can be usable while location features failed; a Play Services error the
                    // user can resolve is raised as a system notification.
                    if (status.locationsError()) {
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        Log.i(TAG, String.format(Locale.ENGLISH,
                                "Google Play Services Availability %s",
                                googleApiAvailability.getErrorString(status.playServicesStatus())
                        ));

                        if (googleApiAvailability.isUserResolvableError(status.playServicesStatus())) {
                            googleApiAvailability.showErrorNotification(MainApplication.this, status.playServicesStatus());
                        }
                    }
                }
                else {
                    Log.e(TAG, "Marketing Cloud SDK init failed!", status.unrecoverableException());
                }
            }
        };
    }

    @Override
    public void onRegistrationReceived(@NonNull Registration registration) {


        // After every registration update, a page view is logged. When a subscriber ID is known it
        // is stored again and resent with the device details, and success lands in onSavedSuccess.
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        AnalyticsManager mAnalyticsManager = sdk.getAnalyticsManager();
        mAnalyticsManager.trackPageView("data://RegistrationEvent", "Registration Event Completed");



        // Lower Log priorities are more verbose, so this runs only at DEBUG or VERBOSE; the ERROR
        // level set in onCreate skips it.
        if(MarketingCloudSdk.getLogLevel() <=android.util.Log.DEBUG) {
            Log.d(TAG, "Marketing Cloud update occurred.");
            Log.d(TAG, "Device ID :" + registration.deviceId());
            Log.d(TAG, "Device Token :" + registration.systemToken());
            Log.d(TAG, "Subscriber Key :" + registration.contactKey());
            Log.d(TAG, "Tags :" + registration.tags());
            Log.d(TAG, "Language :" + registration.locale());
            Log.d(TAG, String.format("Last sent :%1$d", System.currentTimeMillis()));
        }

        if(SUBSCRIBER_ID != null) {
            SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, SUBSCRIBER_ID, getApplicationContext());
            new DeviceInfo().saveDeviceInfo(DeviceManager.getUniqueId(MainApplication.this), SUBSCRIBER_ID, DeviceManager.getOS(), DeviceManager.getOSVersion(), DeviceManager.getApiLevel(), DeviceManager.getVendor(), DeviceManager.getDeviceModel(), MainApplication.this);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load
        // during start-up.
        MultiDex.install(this);
    }

    @Override
    public void onGeofenceMessageResponse(@NonNull GeofenceMessageResponse geofenceMessageResponse) {


        // Each fence becomes a new MCGeofence with the region's centre, radius and name and is
        // appended to MCLocationManager's list; this method removes nothing, so repeated responses
        // add to the list.
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        AnalyticsManager mAnalyticsManager = sdk.getAnalyticsManager();
        mAnalyticsManager.trackPageView("data://GeofenceResponseEvent", "Geofence Response Event Received");


        MCGeofence mGeofence;
        LatLng mLatLng;

        for(Region region : geofenceMessageResponse.fences()) {
            mGeofence = new MCGeofence();

            mLatLng = new LatLng(region.center().latitude(), region.center().longitude());
            mGeofence.setCoordenates(mLatLng);
            mGeofence.setRadius(region.radius());
            mGeofence.setName(region.name());
            MCLocationManager.getInstance().getGeofences().add(mGeofence);
        }
    }

    @Override
    public void onProximityMessageResponse(@NonNull ProximityMessageResponse proximityMessageResponse) {

        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        AnalyticsManager mAnalyticsManager = sdk.getAnalyticsManager();
        mAnalyticsManager.trackPageView("data://BeaconResponse", "Beacon Response Event Received");



        MCBeacon beacon;
        LatLng mLatLng;

        // Beacons use the fixed BEACON_RADIUS and also carry the region's proximity UUID.
        for(Region r : proximityMessageResponse.beacons()) {
            beacon = new MCBeacon();
            mLatLng = new LatLng(r.center().latitude(), r.center().longitude());
            beacon.setCoordenates(mLatLng);
            beacon.setRadius(BEACON_RADIUS);
            beacon.setName(r.name());
            beacon.setGuid(r.proximityUuid());

            MCLocationManager.getInstance().getBeacons().add(beacon);
        }
    }

    //Save device info call back
    @Override
    public void onSavedSuccess() {
        // Reached when saveDeviceInfo succeeds: the stored initial-run flag is cleared first, and
        // once the SDK is ready SUBSCRIBER_ID is committed as contact key and stored.
        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.IS_INITIAL_RUN, false, getApplicationContext());
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit()
                        .setContactKey(SUBSCRIBER_ID)
                        .commit();

                SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, SUBSCRIBER_ID, getApplicationContext());
            }
        });
    }

    //Retrieve Subscriber Id call back
    @Override
    public void onRetrievalSuccess(String staticPid) {

        // A null ID makes the device ID the subscriber ID and reports it through
        // ExactTargetPushMessage; on a first run the device details are then saved, and
        // onSavedSuccess clears the flag. A non-null ID is used as is and clears the flag at once.
        if(staticPid == null) {
            SUBSCRIBER_ID = DEVICE_ID;
            ExactTargetPushMessage mExactTargetPushMessage = new ExactTargetPushMessage(getApplicationContext());
            mExactTargetPushMessage.deviceRegistrationStatus(DEVICE_ID, SUBSCRIBER_ID);

            if(IS_INITIAL_RUN) {
                new DeviceInfo().saveDeviceInfo(DeviceManager.getUniqueId(MainApplication.this), SUBSCRIBER_ID, DeviceManager.getOS(), DeviceManager.getOSVersion(), DeviceManager.getApiLevel(), DeviceManager.getVendor(), DeviceManager.getDeviceModel(), MainApplication.this);
            }
        } else {
            SUBSCRIBER_ID = staticPid;
            SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.IS_INITIAL_RUN, false, getApplicationContext());
        }

        // Both branches store the chosen ID here and then commit it as contact key once the SDK is
        // ready.
        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, SUBSCRIBER_ID, getApplicationContext());

        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                marketingCloudSdk.getRegistrationManager().edit()
                        .setContactKey(SUBSCRIBER_ID)
                        .commit();
            }
        });
    }
}
