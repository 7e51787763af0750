/*
 * Robolectric tests for the launcher activity, MainTabActivity, reached through its view pager.
 * page() and grid() fetch each page's MenuActivity and its grid view. launch() builds the activity
 * and polls with settleUntil until both grids are filled. The tests then read adapters, badge
 * labels, dialogs and started intents. The screen and the tests share state through
 * SharedPreferenceManager: tests write keys such as the app list, push count and login flag and
 * check that the grids and static flags follow. Delayed work, such as the 8-second re-read of the
 * list, is reached by advancing the main looper with idleFor.
 */
package com.telnovik.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnovik.mobile.R;
import com.telnovik.mobile.WithStandInServer;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;
import com.telnovik.mobile.models.Application;
import com.telnovik.mobile.models.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.telnovik.mobile.start.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, its pages, badges, banner and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithStandInServer {

    /**
     * Page 0 holds the first grid and page 1 the second; the two casts throw ClassCastException if
     * the pager holds another adapter or item type.
     */
    public static MenuActivity page(MainTabActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return (MenuActivity) ((ViewPagerAdapter) pager.getAdapter()).getItem(page);
    }

    /**
     * Yields null while the page has no view yet, which lets launch() poll before layout without a
     * NullPointerException.
     */
    public static TwoWayGridView grid(MainTabActivity activity, int page) {
        View view = page(activity, page).getView();
        return view == null ? null : (TwoWayGridView) view.findViewById(R.id.gridview);
    }

    /**
     * The launcher, once both pages show the app list and the start-up's welcome push is in.
     */
    public static MainTabActivity launch() throws InterruptedException {
        // setup() drives the activity through create, start and resume. The polled condition then
        // needs page 1's adapter to exist and page 0 to have eight children, the count
        // launcherOpensWithTwoPagesOfApps asserts.
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertTrue(settleUntil(() -> grid(activity, 1) != null && grid(activity, 1).getAdapter() != null
                && grid(activity, 0).getChildCount() == 8, 10000));
        return activity;
    }

    /**
     * The text view read here carries the badge in the tests below. A hidden view reads as "", so
     * a missing badge and an empty one compare equal.
     */
    static String label(TwoWayGridView grid, int position) {
        TextView label = (TextView) grid.getChildAt(position).findViewById(R.id.applicationLabelTextView);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    @Test
    public void launcherOpensWithTwoPagesOfApps() throws Exception {
        MainTabActivity activity = launch();

        // Adapter positions follow the stored app list, so these names pin its order: eight apps
        // on page 0 and five on page 1.
        ListAdapter first = grid(activity, 0).getAdapter();
        assertEquals(8, first.getCount());
        assertEquals("My Account", ((Application) first.getItem(0)).getName());
        ListAdapter second = grid(activity, 1).getAdapter();
        assertEquals(5, second.getCount());
        assertEquals("Support", ((Application) second.getItem(0)).getName());
        assertEquals("Music", ((Application) second.getItem(4)).getName());
    }

    @Test
    public void badgesToastsAndProgressFollowTheList() throws Exception {
        MainTabActivity activity = launch();
        assertTrue(ShadowToast.showedToast("The shop is down for maintenance tonight from 1 to 3 am."));
        // Polled rather than read once, since the count may still be 0 when launch() returns.
        assertTrue(settleUntil(() -> SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()) == 1, 5000));

        // The stored list is read again after 8 s: the progress closes and the badges show.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        // The first shown dialog is taken to be the progress, and it must still be open before the
        // looper is advanced.
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(progress.isShowing());
        TwoWayGridView page = grid(activity, 0);
        // After the re-read, position 0 has no badge, position 1 shows "1", matching the push
        // count reached above, and position 2 shows "!".
        assertEquals("", label(page, 0));
        assertEquals("1", label(page, 1));
        assertEquals("!", label(page, 2));
    }

    @Test
    public void pageOneFollowsTheListAndTheLogin() throws Exception {
        MainTabActivity activity = launch();
        // Idles past the 8-second re-read first, so that delayed step has already run before the
        // list is edited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // My Messages leaves the main screen: page 1 shows and opens the other seven, also once a
        // push comes in.
        String list = SharedPreferenceManager.getStringValue(SharedPreferenceKey.APPLIACTIONS, context());
        // The regex captures from "My Messages" up to its isAvailableInMain key inside the same
        // object, because [^}]* cannot cross a closing brace. "$1false" keeps the captured text
        // and swaps true for false, so "My Messages", … "isAvailableInMain": true becomes … false.
        // replaceFirst edits only the first match.
        SharedPreferenceManager.setValue(SharedPreferenceKey.APPLIACTIONS,
                list.replaceFirst("(\"My Messages\"[^}]*\"isAvailableInMain\": *)true", "$1false"), context());
        // A push count arriving afterwards must not bring the hidden app back; the page still
        // counts seven.
        SharedPreferenceManager.setValue(SharedPreferenceKey.PUSH_COUNT, 5, context());
        TwoWayGridView page = grid(activity, 0);
        // Read with no idling, so the grid must already follow the preference writes.
        assertEquals(7, page.getAdapter().getCount());
        // With My Messages gone, position 1 is Shop, and the click records its name in
        // ItemActivity's static applicationName.
        page.performItemClick(null, 1, 1);
        assertEquals("Shop", ItemActivity.applicationName);

        // The static IS_USER_LOGGED_IN must follow the IS_LOGGED_IN key both when it is set to "Y"
        // and when the key is removed directly through the SharedPreferences editor, bypassing
        // setValue.
        SharedPreferenceManager.setValue(SharedPreferenceKey.IS_LOGGED_IN, "Y", context());
        assertTrue(MenuActivity.IS_USER_LOGGED_IN);
        SharedPreferenceManager.getSharedPreference(context()).edit().remove(SharedPreferenceKey.IS_LOGGED_IN.getKey()).commit();
        assertFalse(MenuActivity.IS_USER_LOGGED_IN);

        // An empty applications array empties page 0.
        SharedPreferenceManager.setValue(SharedPreferenceKey.APPLIACTIONS, "{\"applications\": []}", context());
        assertEquals(0, grid(activity, 0).getAdapter().getCount());
    }

    @Test
    public void homeMessageBannerUpdatesOrDismisses() throws Exception {
        MainTabActivity activity = launch();
        // The group is captured here because dismissing hides the whole group, not just the
        // message text.
        View group = activity.findViewById(R.id.groupMessage);
        assertTrue(settleUntil(() -> activity.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Version 2.26.0 of the app is out, with faster messages.",
                ((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString());

        // The click may start more than one intent; the loop skips them until the first
        // ACTION_VIEW, and fails with a NullPointerException if none comes.
        activity.findViewById(R.id.buttonUpdateApp).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(update.getAction())) {
            update = shadowOf(activity).getNextStartedActivity();
        }
        // The update intent points at the store details for the app's own package.
        assertEquals("market://details?id=com.telnovik.mobile", update.getDataString());
        activity.findViewById(R.id.buttonDismiss).performClick();
        assertEquals(View.GONE, group.getVisibility());
    }

    @Test
    public void noInternetDialogRetriesByRestarting() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees no connection during setup(), so the dialog is
        // already showing when the activity is returned.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        // The positive button finishes the activity and starts MainTabActivity again; idle() runs
        // the work this click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Intents without a component, which are implicit ones, are skipped until the explicit
        // restart intent appears.
        while (restart.getComponent() == null) {
            restart = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
    }
}
