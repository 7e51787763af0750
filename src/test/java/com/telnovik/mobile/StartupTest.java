/*
 * Checks what MainApplication's start-up does against the server process. On the first run the SDK
 * device id becomes the stored device id, the subscriber id and the contact key. A subscriber id
 * found in the old preferences wins over it, and a later run reuses the stored id. A new device
 * gets exactly one welcome push, and the main screen stores the served app list and fills its
 * grid. Application subclasses set preferences before super.onCreate so start-up sees them, and
 * @Config picks one per test. Most checks poll with settleUntil, since the calls answer
 * asynchronously.
 */
package com.telnovik.mobile;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.telnovik.mobile.managers.DeviceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;
import com.telnovik.mobile.managers.serviceManager.stubs.DeviceInfo;
import com.telnovik.mobile.managers.serviceManager.stubs.ExactTargetPushMessage;
import com.telnovik.mobile.start.DeviceApplication;
import com.telnovik.mobile.ui.ItemActivity;
import com.telnovik.mobile.ui.MainTabActivity;
import com.telnovik.mobile.ui.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.telnovik.mobile.start.AppStart.settle;
import static com.telnovik.mobile.start.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up and the subscriber id, the welcome push and the app list, through MainApplication
 * and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends WithStandInServer {
    /**
     * The contact key held by the SDK registration, compared by the tests with the subscriber id
     * that start-up chose.
     */
    static String contactKey() {
        return MarketingCloudSdk.getInstance().getRegistrationManager().getContactKey();
    }

    @Test
    public void initialRunTakesTheDeviceIdAsSubscriberIdAndSavesTheDevice() throws Exception {
        // Waiting up to 10 s for the initial-run flag to clear lets start-up finish before its
        // results are read.
        assertTrue(settleUntil(() -> !SharedPreferenceManager.isInitialRun(context()), 10000));

        String deviceId = MarketingCloudSdk.getInstance().getRegistrationManager().getDeviceId();
        assertEquals(deviceId, SharedPreferenceManager.getStringValue(SharedPreferenceKey.DEVICE_ID, context()));
        assertEquals(deviceId, SharedPreferenceManager.getStringValue(SharedPreferenceKey.SUBSCRIBER_ID, context()));
        assertEquals(deviceId, contactKey());
        // The backend now knows the device, so the next question gets the stored id back.
        final String[] known = new String[1];
        // The callback writes into a one-element array, since a lambda cannot assign a local; the
        // next line waits for it to become non-null.
        new DeviceInfo().getSubscriberId(
                DeviceManager.getUniqueId(context()), id -> known[0] = id);
        assertTrue(settleUntil(() -> known[0] != null, 5000));
        assertEquals(deviceId, known[0]);
    }

    /**
     * Puts OLD-4711 under subscriber_id in the old preferences before start-up runs.
     */
    public static class UpgradedApplication extends DeviceApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the value is in place before super.onCreate runs.
            SharedPreferenceManager.getOldSharedPreferences(this).edit().putString("subscriber_id", "OLD-4711").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = UpgradedApplication.class)
    public void initialRunKeepsTheIdOfTheOldPreferences() throws Exception {
        assertTrue(settleUntil(() -> !SharedPreferenceManager.isInitialRun(context()), 10000));
        assertEquals("OLD-4711", SharedPreferenceManager.getStringValue(SharedPreferenceKey.SUBSCRIBER_ID, context()));
        assertEquals("OLD-4711", contactKey());
        // The settle gives a welcome push time to arrive, so a count still at 0 shows none was
        // posted.
        settle(500);
        // No welcome push: the device was not asked about.
        assertEquals(0, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()));
    }

    /**
     * Marks the run as not initial and stores SUB-2020 before start-up, so start-up takes the
     * later-run path.
     */
    public static class LaterRunApplication extends DeviceApplication {
        @Override
        public void onCreate() {
            SharedPreferenceManager.setValue(SharedPreferenceKey.IS_INITIAL_RUN, false, this);
            SharedPreferenceManager.setValue(SharedPreferenceKey.SUBSCRIBER_ID, "SUB-2020", this);
            super.onCreate();
        }
    }

    @Test
    @Config(application = LaterRunApplication.class)
    public void laterRunSetsTheStoredIdAsContactKey() throws Exception {
        // Read right after setup, without waiting: the stored id is expected to be in place once
        // onCreate returns.
        assertEquals("SUB-2020", MainApplication.SUBSCRIBER_ID);
        assertEquals("SUB-2020", contactKey());
        // The registration event re-sends the device info, which the backend keeps.
        final String[] known = new String[1];
        // The lookup starts only while no answer has arrived. A different id is never asked for
        // again, and the poll then fails after 5000 ms.
        assertTrue(settleUntil(() -> {
            if (known[0] == null) {
                new DeviceInfo().getSubscriberId(
                        DeviceManager.getUniqueId(context()), id -> known[0] = id);
            }
            return "SUB-2020".equals(known[0]);
        }, 5000));
    }

    @Test
    public void welcomePushIsPostedOnceForANewDevice() throws Exception {
        // A count of 1 means the welcome push arrived; the notification with id 0 is expected to
        // be that push.
        assertTrue(settleUntil(() -> SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()) == 1, 10000));
        android.app.NotificationManager notifications = (android.app.NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Welcome to Telnovik", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ItemActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens the welcome offer through the _od extra.
        assertEquals("https://mobile.telnovik.com/offers/welcome", tap.getStringExtra("_od"));

        // The backend welcomes a device once.
        new ExactTargetPushMessage(context()).deviceRegistrationStatus(MainApplication.SUBSCRIBER_ID, MainApplication.DEVICE_ID);
        // After the repeated registration status call and its settle, the count must still be 1.
        settle(1500);
        assertEquals(1, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()));
    }

    @Test
    public void appListIsStoredAndPageOneRebuiltWithIcons() throws Exception {
        // Building the main screen starts the app list call; the stored value then holds the 14
        // applications of the served list.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertTrue(settleUntil(() -> SharedPreferenceManager.getObject(SharedPreferenceKey.APPLIACTIONS, context()) != null, 10000));
        assertEquals(14, SharedPreferenceManager.getObject(SharedPreferenceKey.APPLIACTIONS, context()).getApplications().size());
        // Asking the adapter for the first view directly shows the icon view exists before the
        // grid lays out its children.
        ImageView icon = (ImageView) MenuActivity.gridView.getAdapter().getView(0, null, MenuActivity.gridView).findViewById(R.id.applicationImageView);
        assertNotNull(icon);
        // MenuActivity.gridView is a static field set by the screen. The wait expects 8 laid-out
        // children and a bitmap in the first icon once its image has loaded.
        assertTrue(settleUntil(() -> MenuActivity.gridView.getChildCount() == 8
                && ((ImageView) MenuActivity.gridView.getChildAt(0).findViewById(R.id.applicationImageView)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable, 10000));
        assertFalse(activity.isFinishing());
    }
}
