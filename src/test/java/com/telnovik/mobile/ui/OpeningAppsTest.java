/*
 * Tests that check where a tap on a launcher app leads. tap() clears the queue of started intents,
 * clicks a grid position and returns whatever that click started. The destination is read either
 * from ItemActivity's static applicationName and url or from the returned intent's action, data or
 * component. install() registers a launcher activity with the shadow package manager, so the app
 * sees a package as installed. The email-picker tests count CHOOSE_ACCOUNT intents and the
 * EMAIL_POPUP_COUNT preference across launches.
 */
package com.telnovik.mobile.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.telnovik.mobile.WithStandInServer;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telnovik.mobile.start.AppStart.settle;
import static com.telnovik.mobile.start.AppStart.settleUntil;
import static com.telnovik.mobile.ui.MainScreenTest.grid;
import static com.telnovik.mobile.ui.MainScreenTest.launch;
import static com.telnovik.mobile.ui.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening an app from either page, and the email picker.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningAppsTest extends WithStandInServer {

    /**
     * Taps an app and returns the intent it starts, or null.
     */
    private static Intent tap(MainTabActivity activity, int page, int position) {
        // Draining first makes the returned intent the one this tap started; otherwise an intent
        // from start-up, such as the account chooser, would come back. The result is null when the
        // tap starts nothing, which nothingOpensOffline relies on.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Forget what the screen started before.
        }
        TwoWayGridView grid = grid(activity, page);
        // The position is passed both as the position and as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a ResolveInfo for a MAIN/LAUNCHER intent limited to the package, so its launch
     * activity resolves to packageName + ".Main". For example, "com.telnovik.music" resolves to
     * com.telnovik.music.Main, the component checked at the end of
     * linksAndOtherAppsOpenOutsideTheApp.
     */
    private static void install(String packageName) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void webAppsOpenInTheItemScreen() throws Exception {
        MainTabActivity activity = launch();
        // Both keys are written after launch(), so they must be read when the tap happens: PROMO
        // ends position 0's URL and ECOM_MEMBER_ID fills ecomMemberId in position 6's URL.
        SharedPreferenceManager.setValue(SharedPreferenceKey.PROMO, "SPRING", context());
        SharedPreferenceManager.setValue(SharedPreferenceKey.ECOM_MEMBER_ID, "M-77", context());

        assertEquals(ItemActivity.class.getName(), tap(activity, 0, 0).getComponent().getClassName());
        assertEquals("My Account", ItemActivity.applicationName);
        assertTrue(ItemActivity.url.startsWith("https://www.telnovik.com/my-account?make="));
        assertTrue(ItemActivity.url.endsWith("&promo=SPRING"));

        tap(activity, 0, 6);
        assertEquals("GoAdvantage", ItemActivity.applicationName);
        assertTrue(ItemActivity.url.startsWith("https://www.telnovik.com/goadvantage?ecomMemberId=M-77&storeId=&userSubscriberId="));

        // Position 7 opens the item screen by name alone, with url left null.
        assertEquals(ItemActivity.class.getName(), tap(activity, 0, 7).getComponent().getClassName());
        assertEquals("Subscribe", ItemActivity.applicationName);
        assertNull(ItemActivity.url);

        // Page 1 opens its first app the same way as page 0.
        assertEquals(ItemActivity.class.getName(), tap(activity, 1, 0).getComponent().getClassName());
        assertEquals("Support", ItemActivity.applicationName);
        assertTrue(ItemActivity.url.startsWith("https://www.telnovik.com/support?make="));
    }

    @Test
    public void myMessagesClearsTheBadgeAndNotifications() throws Exception {
        MainTabActivity activity = launch();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the one notification posted during start-up, so the tap has something to
        // clear.
        assertTrue(settleUntil(() -> shadowOf(notifications).size() == 1, 5000));

        // Besides opening the item screen, position 1 resets PUSH_COUNT to 0 and cancels every
        // shown notification.
        tap(activity, 0, 1);
        assertEquals("My Messages", ItemActivity.applicationName);
        assertEquals(0, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void linksAndOtherAppsOpenOutsideTheApp() throws Exception {
        MainTabActivity activity = launch();
        // The stored email goes into query strings, where "@" is percent-encoded as %40.
        SharedPreferenceManager.setValue(SharedPreferenceKey.EMAIL, "ann@example.com", context());

        // PROMO is not set in this test, so the promo parameter is present but empty.
        assertEquals("https://partners.telnovik.com/lifelock/enroll?email=ann%40example.com&promo=",
                tap(activity, 0, 3).getDataString());
        assertTrue(tap(activity, 0, 4).getDataString().startsWith(
                "https://partners.telnovik.com/reliasheild/start?email=ann%40example.com&cname=&userSubscriberId="));
        // The catalog on page 1 opens as a plain ACTION_VIEW of its URL rather than in the item
        // screen.
        Intent pdf = tap(activity, 1, 3);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString().startsWith("https://www.telnovik.com/catalog/2019.pdf?make="));

        // Live TV opens in the item screen, with "2" when its app is installed.
        assertEquals(ItemActivity.class.getName(), tap(activity, 0, 5).getComponent().getClassName());
        // Before anything is installed, the URL has no "2" appended.
        assertEquals("https://www.telnovik.com/live-tv", ItemActivity.url);
        // Another scheme app goes to the store, or to the app once it is installed.
        assertEquals("market://details?id=com.telnovik.music", tap(activity, 1, 4).getDataString());

        // Both packages are registered before the next taps, so position 5's URL gains "2" and
        // page 1's position 4 starts the installed app's component instead of the store.
        install("com.telnovik.livetv");
        install("com.telnovik.music");
        tap(activity, 0, 5);
        assertEquals("https://www.telnovik.com/live-tv2", ItemActivity.url);
        assertEquals(new ComponentName("com.telnovik.music", "com.telnovik.music.Main"), tap(activity, 1, 4).getComponent());
    }

    @Test
    public void nothingOpensOffline() throws Exception {
        MainTabActivity activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline after launch makes taps on either page start nothing, so tap() returns
        // null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(tap(activity, 0, 0));
        assertNull(tap(activity, 1, 0));
    }

    @Test
    public void chosenEmailIsSentAndKept() throws Exception {
        MainTabActivity activity = launch();
        Intent chooser = null;
        // Drains every intent started during launch, keeping the last account chooser, and leaves
        // the queue empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if ("com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(started.getAction())) {
                chooser = started;
            }
        }
        // One picker shown during launch leaves the counter at 1.
        assertEquals(1, SharedPreferenceManager.getIntValue(SharedPreferenceKey.EMAIL_POPUP_COUNT, context()));

        // The backend refuses what is no email, and nothing is kept.
        page(activity, 0).onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "not-an-email"));
        // Gives the backend reply time to arrive; INITIAL_EMAIL must still be null afterwards.
        settle(1000);
        assertNull(SharedPreferenceManager.getStringValue(SharedPreferenceKey.INITIAL_EMAIL, context()));
        // This result is routed with receiveResult against the captured chooser intent, so chooser
        // must be non-null here. INITIAL_EMAIL is polled until the address is kept.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertTrue(settleUntil(() -> "ann@example.com".equals(
                SharedPreferenceManager.getStringValue(SharedPreferenceKey.INITIAL_EMAIL, context())), 5000));
    }

    @Test
    public void emailPickerOpensAtMostThreeTimes() throws Exception {
        // Each pass builds a fresh activity within one test, so EMAIL_POPUP_COUNT carries over
        // between them; four launches must open only three pickers in total.
        int pickers = 0;
        for (int i = 0; i < 4; i++) {
            Activity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if ("com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(started.getAction())) {
                    pickers++;
                }
            }
        }
        assertEquals(3, pickers);
    }
}
