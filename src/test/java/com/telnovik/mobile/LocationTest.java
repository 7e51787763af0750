/*
 * Checks how the app reacts to the fine-location permission, under Robolectric, with
 * WithStandInServer running its server process for the class. The permission is either granted
 * before start, or asked and then denied or granted, or asked with a rationale. Outcomes are read
 * from the Marketing Cloud SDK's geofence flag and log level, and from ETRegisterService lines
 * captured by ShadowLog. The tests hand permission answers in themselves, by calling
 * onRequestPermissionsResult on the fragment tagged PermissionManager or on the main screen's
 * first page. The last test seeds a GPS last-known location and reads it back from the item
 * screen's private fields.
 */
package com.telnovik.mobile;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.telnovik.mobile.ui.ItemActivity;
import com.telnovik.mobile.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static com.telnovik.mobile.start.AppStart.settleUntil;
import static com.telnovik.mobile.ui.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location permission, geofence messaging and the location of the item screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends WithStandInServer {
    /**
     * The only permission these tests grant or answer; the arrays passed to
     * onRequestPermissionsResult reuse it so the names match the request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Reads the SDK singleton on each call, so it reflects whatever the app has switched on by
     * that moment.
     */
    private static boolean geofencing() {
        return MarketingCloudSdk.getInstance().getRegionMessageManager().isGeofenceMessagingEnabled();
    }

    /**
     * True when any message under the ETRegisterService tag equals message exactly; a line with
     * extra text does not count, and an empty log gives false.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ETRegisterService")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits up to 5000 ms for the fragment tagged PermissionManager to be added, failing the test
     * otherwise. It returns a deliverer that looks the fragment up again on each call and passes
     * request code 1 with the given permissions and results.
     */
    private static PermissionManagerResult permissionManagerRequest(MainTabActivity activity) throws InterruptedException {
        assertTrue(settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PermissionManager") != null, 5000));
        return (permissions, results) -> activity.getSupportFragmentManager().findFragmentByTag("PermissionManager")
                .onRequestPermissionsResult(1, permissions, results);
    }

    /**
     * Lets a test keep the way to answer the pending request and deliver the answer later, after
     * checking the state before any answer.
     */
    interface PermissionManagerResult {
        void deliver(String[] permissions, int[] results);
    }

    @Test
    public void grantedLocationTurnsOnGeofencingAndDebugLogging() throws Exception {
        // Set before the activity is built, since the test expects the SDK log level to become
        // DEBUG once the grant is handled.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("debug_pref_enable_debug", true).commit();
        // Granted before setup, so no request needs answering and the app is expected to go
        // straight to its granted handling.
        shadowOf((Application) context()).grantPermissions(LOCATION);
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // Polls for at most 5000 ms until both the handleGranted() line is logged and the log
        // level is DEBUG.
        assertTrue(settleUntil(() -> logged("handleGranted()") && MarketingCloudSdk.getLogLevel() == Log.DEBUG, 5000));
        assertTrue(geofencing());
    }

    @Test
    public void askedLocationIsGrantedOrDenied() throws Exception {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        PermissionManagerResult result = permissionManagerRequest(activity);
        // Before any answer the SDK stays at ERROR level and geofencing is off.
        assertEquals(Log.ERROR, MarketingCloudSdk.getLogLevel());
        assertFalse(geofencing());

        // A denial keeps geofencing off and logs handleDenied().
        result.deliver(LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(logged("handleDenied()"));
        assertFalse(geofencing());

        // The main screen's own request, granted.
        shadowOf((Application) context()).grantPermissions(LOCATION);
        // The shadow grant comes first, so the page finds the permission held when it handles the
        // result of its own request (code 5); that result is expected to turn geofencing on.
        page(activity, 0).onRequestPermissionsResult(5, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(geofencing());
    }

    @Test
    public void rationaleAsksAgain() throws Exception {
        // With the rationale flag set, the app is expected to log handleRationale() and request
        // the permission again, which the shadow activity records as its last request.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Only the wait matters here; the returned deliverer is not used.
        permissionManagerRequest(activity);
        assertTrue(logged("handleRationale()"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void itemScreenReadsTheLocation() throws Exception {
        shadowOf((Application) context()).grantPermissions(LOCATION);
        // Seeds the GPS provider's last known location with 52.52 and 13.405, which the item
        // screen is expected to keep as the strings "52.52" and "13.405".
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Set before the activity is built, as the item screen takes its page from this static
        // field.
        ItemActivity.url = "https://www.telnovik.com/support";

        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        // The activity keeps the coordinates as strings in private fields, which are read here by
        // reflection.
        assertEquals("52.52", ReflectionHelpers.getField(activity, "latitude"));
        assertEquals("13.405", ReflectionHelpers.getField(activity, "longitude"));
        assertTrue(geofencing());
    }
}
