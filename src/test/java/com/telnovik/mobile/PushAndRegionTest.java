/*
 * Runs without the server process and covers three paths. A push broadcast raises the stored push
 * count. A displayed notification's tap intent carries the page to open. Geofence and beacon
 * responses delivered to the region manager are appended to MCLocationManager. Notifications are
 * read back through the shadow NotificationManager, and the tap intent through the shadow
 * PendingIntent. Region counts are taken before delivery, so the assertions hold however many
 * regions the singleton already has.
 */
package com.telnovik.mobile;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.Region;
import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.proximity.ProximityMessageResponse;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;
import com.telnovik.mobile.ui.ItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes, and geofence and beacon responses.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndRegionTest {
    /**
     * The Robolectric application, used by the helper and by every test for preferences and system
     * services.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Displays a notification for url through the SDK's NotificationManager, finds it by the
     * returned id in the shadow system service, and returns the intent saved in its content
     * PendingIntent. It first asserts that this intent opens ItemActivity.
     */
    private Intent tapIntent(String url) {
        int id = NotificationManager.displayNotification(context, new NotificationMessage("Offer", "Spring offer", url));
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(id);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ItemActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    @Test
    public void receivedPushRaisesTheCount() {
        // Starts at 2, so one received message is expected to make it 3.
        SharedPreferenceManager.setValue(SharedPreferenceKey.PUSH_COUNT, 2, context);
        // The broadcast targets the app's own package with the C2DM receive action and category;
        // idling the main looper then lets the receiver run before the count is read.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.telnovik.mobile")
                .setPackage("com.telnovik.mobile").putExtra("alert", "Spring offer"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context));
    }

    @Test
    public void notificationTapOpensTheItemScreenWithTheUrl() {
        // The subscriber id stored here reappears as userSubscriberId in the expected query.
        SharedPreferenceManager.setValue(SharedPreferenceKey.SUBSCRIBER_ID, "SUB-2020", context);
        String direct = "https://mobile.telnovik.com/offers?openImageDirectUrl=spring";
        // A URL with openImageDirectUrl gets the device and app query parameters appended after an
        // ampersand. promo, lat and long are empty since none are stored, and make and model read
        // robolectric. The URL itself is also kept unchanged in MainApplication.OPEN_DIRECT_URL.
        String od = tapIntent(direct).getStringExtra("_od");
        assertEquals(direct + "&make=robolectric&model=robolectric&userDeviceId=" + MainApplication.DEVICE_ID
                + "&userSubscriberId=SUB-2020&appOS=Android&reqSrc=gowApp&promo=&lat=&long=&appBuildNo=415&appVersion=2.25.0", od);
        assertEquals(direct, MainApplication.OPEN_DIRECT_URL);

        // Without openImageDirectUrl the URL passes through as is, and an empty URL gives a tap
        // intent with no _od extra at all.
        assertEquals("https://www.telnovik.com/shop", tapIntent("https://www.telnovik.com/shop").getStringExtra("_od"));
        assertFalse(tapIntent("").hasExtra("_od"));
    }

    @Test
    public void regionResponsesAreKept() {
        // The singleton keeps its regions from earlier use, so the sizes read before delivery
        // serve as the baseline.
        MCLocationManager locations = MCLocationManager.getInstance();
        int geofences = locations.getGeofences().size();
        int beacons = locations.getBeacons().size();
        RegionMessageManager regions = MarketingCloudSdk.getInstance().getRegionMessageManager();

        // The geofence keeps its radius of 250, while the beacon is expected to carry
        // MainApplication.BEACON_RADIUS as its radius and to keep its GUID.
        regions.deliver(new GeofenceMessageResponse(Collections.singletonList(new Region("Store 12", 52.5, 13.4, 250, null))));
        regions.deliver(new ProximityMessageResponse(Collections.singletonList(new Region("Till", 52.5, 13.4, 3, "f7826da6-4fa2"))));
        // New regions are appended at the end, so the indexes geofences and beacons address the
        // ones just delivered.
        assertEquals(geofences + 1, locations.getGeofences().size());
        assertEquals(250, locations.getGeofences().get(geofences).getRadius());
        assertEquals(beacons + 1, locations.getBeacons().size());
        assertEquals(MainApplication.BEACON_RADIUS, locations.getBeacons().get(beacons).getRadius());
        assertEquals("f7826da6-4fa2", locations.getBeacons().get(beacons).getGuid());
    }
}
