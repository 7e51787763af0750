/*
 * Tests for the text-alert screen that ItemActivity shows as "Subscribe". @Before loads the app
 * list from a JSON file into preferences, resets ItemActivity's static name and url, and turns
 * telephony off. Each test builds ItemActivity, opens the opt-in dialog with optIn, submits it
 * with submit, and checks toasts or the SMS intents found by sms(). Calling telephony(true)
 * switches a test onto the path that sends texts.
 */
package com.telnovik.mobile.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.telnovik.mobile.R;
import com.telnovik.mobile.WithStandInServer;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.telnovik.mobile.start.AppStart.settle;
import static com.telnovik.mobile.start.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text alerts, opened through Subscribe.
 */
@RunWith(RobolectricTestRunner.class)
public class TextAlertsTest extends WithStandInServer {

    @Before
    public void openSubscribe() throws Exception {
        // The path is resolved against the working directory of the test run; reading it fails
        // with an IOException if the file is not there.
        SharedPreferenceManager.setValue(SharedPreferenceKey.APPLIACTIONS, new String(
                Files.readAllBytes(Paths.get("stubs/server/data/applications.json")), StandardCharsets.UTF_8), context());
        // Static fields survive between tests in the same JVM, so they are reset before each one.
        ItemActivity.applicationName = "Subscribe";
        ItemActivity.url = null;
        telephony(false);
    }

    static void telephony(boolean present) {
        // Sets the feature flag on the shadow package manager, which the screen checks before
        // sending a text.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    static Intent sms(ItemActivity activity) {
        // Consumes started intents up to the first ACTION_SENDTO and asserts that it goes to the
        // one expected number. Returning null lets settleUntil keep polling.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SENDTO.equals(started.getAction())) {
                assertEquals("smsto:55501", started.getDataString());
                return started;
            }
        }
        return null;
    }

    /**
     * Opens the opt-in form and returns its first name, last name and email fields.
     */
    public static EditText[] optIn(ItemActivity activity) {
        // The latest dialog is taken as the form; the fields come back in the order first name,
        // last name, email.
        activity.findViewById(R.id.optIntButton).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        return new EditText[]{(EditText) form.findViewById(R.id.firstName), (EditText) form.findViewById(R.id.lastName),
                (EditText) form.findViewById(R.id.EmailAdd)};
    }

    public static void submit() {
        // Clicks the positive button of whichever dialog was shown last, so it only works right
        // after optIn.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void optInChecksTheFormSubscribesAndTextsJoin() throws Exception {
        // "Ann|Lee" is split at "|" into the first-name and last-name fields.
        SharedPreferenceManager.setValue(SharedPreferenceKey.CUSTOMER_NAME, "Ann|Lee", context());
        SharedPreferenceManager.setValue(SharedPreferenceKey.EMAIL, "ann@example.com", context());
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();

        EditText[] fields = optIn(activity);
        assertEquals("Ann", fields[0].getText().toString());
        assertEquals("Lee", fields[1].getText().toString());
        assertEquals("ann@example.com", fields[2].getText().toString());
        // A whitespace-only first name counts as empty and yields the common validation message.
        // An address without "@" then yields the email message.
        fields[0].setText("  ");
        submit();
        assertEquals(activity.getString(R.string.CommonValidationMessage), ShadowToast.getTextOfLatestToast());
        fields[0].setText("Ann");
        fields[2].setText("ann.example.com");
        submit();
        assertEquals(activity.getString(R.string.EmailValidationMessage), ShadowToast.getTextOfLatestToast());

        // Subscribed on a device without telephony: a toast instead of the text.
        fields[2].setText("ann@example.com");
        submit();
        assertTrue(settleUntil(() -> activity.getString(R.string.SMSCompatibilityError).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // With telephony on, the form is reopened with its pre-filled values and submitted again;
        // this time a JOIN text is sent.
        telephony(true);
        optIn(activity);
        submit();
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        final Intent[] join = new Intent[1];
        assertTrue(settleUntil(() -> (join[0] = sms(activity)) != null, 5000));
        assertEquals("JOIN", join[0].getStringExtra("sms_body"));
    }

    @Test
    public void singleNameFillsTheFormAndALeftScreenGetsNoAnswer() throws Exception {
        // A name without "|" fills only the first name and leaves the last name empty.
        SharedPreferenceManager.setValue(SharedPreferenceKey.CUSTOMER_NAME, "Ann", context());
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class).setup();
        EditText[] fields = optIn(controller.get());
        assertEquals("Ann", fields[0].getText().toString());
        assertEquals("", fields[1].getText().toString());
        fields[1].setText("Lee");
        fields[2].setText("ann@example.com");
        submit();
        // The screen is destroyed before the reply arrives; after settling, no toast may have been
        // shown.
        controller.pause().stop().destroy();
        settle(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optOutTextsStopOrSaysItCannot() {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        // Telephony is off after @Before, so opting out shows a toast and sends no text.
        activity.findViewById(R.id.optOutButton).performClick();
        assertEquals(activity.getString(R.string.SMSFeatureNotAvailableMessage), ShadowToast.getTextOfLatestToast());

        telephony(true);
        activity.findViewById(R.id.optOutButton).performClick();
        // Once telephony is on, opting out sends STOP.
        assertEquals("STOP", sms(activity).getStringExtra("sms_body"));
    }

    @Test
    public void buttonsOpenTheirModules() {
        // Buttons and module names are paired by index. The statics are reset on each pass,
        // because each click overwrites them. Every click must open its module with a URL
        // containing "?make=" and finish the screen.
        int[] buttons = {R.id.myAccountIButton, R.id.supportIButton, R.id.socialIButton, R.id.myRepIButton};
        String[] modules = {"My Account", "Support", "Social Media", "My Rep"};
        for (int i = 0; i < buttons.length; i++) {
            ItemActivity.applicationName = "Subscribe";
            ItemActivity.url = null;
            ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
            activity.findViewById(buttons[i]).performClick();
            assertEquals(modules[i], ItemActivity.applicationName);
            assertTrue(ItemActivity.url.contains("?make="));
            assertTrue(activity.isFinishing());
        }
    }
}
