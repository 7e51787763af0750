/*
 * Tests for TermsAndConditionsActivity and for the transfer-complete broadcast, using the
 * application context directly. Tapping Accept shows a progress dialog and, after a delay between
 * 7 and 8 seconds, stores the licence flag and starts TransferAppActivity. Dismissing the progress
 * first stops both. The broadcast test sends a stats map and checks that an activity carrying the
 * same map is started from the application.
 */
package com.telnovik.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terms and the transfer's completion.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAndTransferTest {
    /**
     * The application context is used both to read the preferences and to send the broadcast.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean accepted() {
        // Reads the raw key rather than a SharedPreferenceKey, and treats an absent key as not
        // accepted.
        return SharedPreferenceManager.getSharedPreference(context).getBoolean("IS_INHANCE_LICENSE_ACCEPTED", false);
    }

    @Test
    public void acceptingStoresTheLicenceAndOpensTheTransfer() {
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertEquals("file:///android_asset/termsAndConditions.html",
                shadowOf((WebView) activity.findViewById(R.id.tandcwebview)).getLastLoadedUrl());

        activity.findViewById(R.id.Accept).performClick();
        // After 7 seconds nothing is stored yet; one more second, 8 in all, stores the flag and
        // starts the transfer. This places the delayed step after 7 seconds and at most 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(accepted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(accepted());
        assertEquals(TransferAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissedProgressOrDeclineLeaveTheLicence() {
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        activity.findViewById(R.id.Accept).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Dismissing the progress before the delay stops both storing the flag and starting the
        // transfer, even though the 8 seconds then pass.
        progress.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(accepted());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Decline finishes the screen and leaves the flag unset.
        activity.findViewById(R.id.Decline).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(accepted());
    }

    @Test
    public void transferCompleteOpensTheContainerWithTheStats() {
        HashMap<String, Integer> stats = new HashMap<>();
        stats.put("contacts", 120);
        // setPackage limits the broadcast to the app's package. HashMap is Serializable, so it can
        // travel as the extra.
        context.sendBroadcast(new Intent("com.telnovik.mobile.TRANSFER_COMPLETE").setPackage("com.telnovik.mobile").putExtra("STATS", stats));
        shadowOf(Looper.getMainLooper()).idle();
        // The start is read from the application's shadow because the activity is started from a
        // context, not from an activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransferCompleteReceiver.ContainerActivity.class.getName(), started.getComponent().getClassName());
        // assertEquals compares the two maps by their entries.
        assertEquals(stats, started.getSerializableExtra("STATS"));
    }
}
