/*
 * Runs one server process for the whole class from a temporary folder. Its settings.properties
 * copies the usual one with other- put in front of three credential values, and its data entry is
 * a symbolic link to the usual data. The app's calls are then refused. Each test checks the
 * visible result: no push count, an Error dialog whose negative button finishes the main screen,
 * no dialog once that screen is destroyed, a failure toast on subscribing, and an app list and
 * initial-run flag left as they were.
 */
package com.telnovik.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;
import com.telnovik.mobile.managers.serviceManager.stubs.ApplicationInfo;
import com.telnovik.mobile.managers.serviceManager.stubs.ExactTargetPushMessage;
import com.telnovik.mobile.start.StandInServerProcess;
import com.telnovik.mobile.ui.ItemActivity;
import com.telnovik.mobile.ui.MainTabActivity;
import com.telnovik.mobile.ui.TextAlertsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static com.telnovik.mobile.WithStandInServer.context;
import static com.telnovik.mobile.start.AppStart.settle;
import static com.telnovik.mobile.start.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calls' error paths, against a server whose credentials are not the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusingServerTest {
    private static StandInServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each replace acts on the key's own prefix, so the server's value becomes other- followed
        // by the original value. A key missing from the file is left as it is, and that credential
        // stays the same.
        Path folder = Files.createTempDirectory("refusing-server");
        String settings = new String(Files.readAllBytes(Paths.get("stubs/server/settings.properties")), StandardCharsets.UTF_8)
                .replace("push.clientSecret=", "push.clientSecret=other-")
                .replace("backend.password=", "backend.password=other-")
                .replace("salesforce.password=", "salesforce.password=other-");
        Files.write(folder.resolve("settings.properties"), settings.getBytes(StandardCharsets.UTF_8));
        // A link rather than a copy; on a file system without symbolic links startServer fails
        // with an exception.
        Files.createSymbolicLink(folder.resolve("data"), Paths.get("stubs/server/data").toAbsolutePath());
        // Blocks until port 443 accepts a connection, so the tests start only after the server is
        // up.
        server = new StandInServerProcess(folder.toString());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void refusedTokenPostsNoMessage() throws Exception {
        // With the token refused, no push reaches the app within the 1500 ms settle, so the count
        // stays 0.
        new ExactTargetPushMessage(context()).triggerWelcomePush();
        settle(1500);
        assertEquals(0, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context()));
    }

    @Test
    public void mainScreenOffersRetryWhenNoListArrives() throws Exception {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The settle lets the list call fail, then eight seconds of main-looper time run the
        // screen's delayed work until the Error dialog shows.
        settle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The negative button is expected to close the screen rather than retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenLeftBeforeTheReReadShowsNothing() throws Exception {
        // The whole lifecycle runs through destroy before the failure arrives, so no Error dialog
        // may follow it.
        Robolectric.buildActivity(MainTabActivity.class).setup().pause().stop().destroy();
        settle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // No Error dialog: the only one is the start's progress.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void refusedSalesforceTokenFailsTheSubscription() throws Exception {
        // The static fields the item screen reads are set before it is built: the Subscribe entry,
        // with no URL.
        ItemActivity.applicationName = "Subscribe";
        ItemActivity.url = null;
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        // optIn and submit, from TextAlertsTest, open and send the subscription form; its three
        // fields take first name, last name and email.
        EditText[] fields = TextAlertsTest.optIn(activity);
        fields[0].setText("Ann");
        fields[1].setText("Lee");
        fields[2].setText("ann@example.com");
        TextAlertsTest.submit();
        // Waits up to 5000 ms for the latest toast to show the EmailSubscriptionError string.
        assertTrue(settleUntil(() -> activity.getString(R.string.EmailSubscriptionError).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void failedListCallKeepsTheStoredList() throws Exception {
        // A direct list call; its failure is expected to leave no APPLIACTIONS value, since none
        // was stored before it.
        new ApplicationInfo().getApplicationInfo(context());
        settle(1500);
        assertNull(SharedPreferenceManager.getStringValue(SharedPreferenceKey.APPLIACTIONS, context()));
        // The start-up's own calls were refused too: the run stays initial.
        assertEquals(true, SharedPreferenceManager.isInitialRun(context()));
    }
}
