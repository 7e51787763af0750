/*
 * Runs one activity under Robolectric and reports what it ends up showing. main stores the
 * activity name as a system property, keeps a server process open around a JUnitCore run of
 * AppRun, then prints failure traces and exits 0 or 1. AppRun builds the activity at a fixed
 * screen size and alternates real-time settling with one simulated clock jump. It then prints the
 * view tree, shown dialogs, toasts, notifications and started intents, and writes a screenshot.
 * settle and settleUntil are the shared helpers that turn the main looper while background work
 * completes.
 */
package com.telnovik.mobile.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnovik.mobile.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as a device would, with the stand-in server running.
 * It starts the launcher activity, or the declared activity whose class name is the first
 * argument, lets the main looper settle, prints the screen's visible views and writes a PNG of
 * it to target/.
 */
public class AppStart {
    /**
     * A first argument must be the fully qualified name of an Activity subclass, or Class.forName
     * or asSubclass throws during the run.
     */
    public static void main(String[] args) throws Exception {
        // A system property, since Robolectric loads the run below in a class loader of its own.
        System.setProperty("start.activity", args.length > 0 ? args[0] : MainTabActivity.class.getName());
        Result result;
        // try-with-resources closes the server process once the JUnit run returns or throws,
        // before any results are printed.
        try (StandInServerProcess ignored = new StandInServerProcess()) {
            result = new JUnitCore().run(AppRun.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the run had no failures, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs the main looper while the app's calls go out and come back, for the given real time.
     */
    public static void settle(long millis) throws InterruptedException {
        // A condition that never holds makes settleUntil run for the full time.
        settleUntil(() -> false, millis);
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean settleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // A wall-clock deadline, since background calls finish in real time, not on the looper's
        // simulated clock.
        long end = System.currentTimeMillis() + millis;
        // do-while turns the looper at least once, even for 0 ms; e.g. 3000 ms gives at most about
        // 60 rounds of idling plus a 50 ms sleep.
        do {
            // idle runs the main-looper tasks that are due now, such as callbacks that background
            // threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives background threads real time to post their results.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Robolectric needs a JUnit runner, so the run is a test class. The qualifiers fix a 360×640
     * dp screen at mdpi, which is 360×640 px, and native graphics make draw produce real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class AppRun {

        @Test
        public void start() throws Exception {
            // Reads the property that main set; asSubclass throws ClassCastException if the named
            // class is not an Activity.
            Class<? extends Activity> activityClass = Class.forName(System.getProperty("start.activity")).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
            // setup drives create, start, postCreate, resume and visible, so the window is
            // attached and laid out before settling.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Settling in real time first handles posted network answers before the clock jumps.
            settle(3000);
            // The screens wait up to 8 s for what the network brings.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            // A second real-time settle handles work that the 8 s jump released, e.g. calls
            // started by delayed tasks.
            settle(2000);

            // The header is marked when the activity has called finish, e.g. a screen that has
            // already moved on.
            System.out.println("== " + activityClass.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView(), 1);
            // Robolectric records every dialog shown during the run; only those still showing are
            // printed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView(), 1);
                }
            }
            if (ShadowToast.shownToastCount() > 0) {
                // Only the latest toast's text is available, together with the count of all shown.
                System.out.println("== toasts: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
            }
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each posted notification prints its title and text extras; either one may print as
            // null.
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Intent next;
            // getNextStartedActivity removes and returns each recorded start intent in turn until
            // none remain.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("== started: " + next);
            }
            // The path is relative, so the PNG lands in target/ under the working directory, which
            // must exist or FileOutputStream throws.
            writePng(activity, "target/screen-" + activityClass.getSimpleName() + ".png");
        }
    }

    static void print(View view, int depth) {
        // A hidden view, or one with a hidden ancestor, is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Two spaces per level, so the decor view at depth 1 is indented by two spaces.
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry, such as a generated one, makes getResourceEntryName
            // throw; the numeric id is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                line.append(" #").append(view.getId());
            }
        }
        // Only non-empty text is printed, after the class name and id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    static void writePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps createBitmap valid when the decor view has not been laid out and
        // measures 0 px, a size that createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + path);
    }
}
