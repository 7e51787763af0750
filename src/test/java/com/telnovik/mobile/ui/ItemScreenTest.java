/*
 * Exercises ItemActivity and its fragment without any server. Before each test, the served
 * applications.json is stored as the app list and the static name and URL point at the support
 * page. Most tests drive the web view through its shadow and the clients it holds. They cover the
 * loaded URL and headers, cookies saved when a page finishes, link handling, the JavaScript
 * bridges, downloads and the web permission prompts. The rest cover the drawer, the messages menu,
 * a push tap on resume, and the return to the main screen after a long absence. ItemActivity.url,
 * applicationName and MainApplication.OPEN_DIRECT_URL are static, shared state, set before the
 * activity is built.
 */
package com.telnovik.mobile.ui;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.telnovik.mobile.MainApplication;
import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The item screen, its web view and its drawer. The app list is the one the backend serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemScreenTest {
    /**
     * The Robolectric application, set afresh in storeAppList before each test.
     */
    private Context context;

    @Before
    public void storeAppList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The file path is relative to the working directory, so the tests must run from the
        // project root or this setup throws.
        SharedPreferenceManager.setValue(SharedPreferenceKey.APPLIACTIONS, new String(
                Files.readAllBytes(Paths.get("stubs/server/data/applications.json")), StandardCharsets.UTF_8), context);
        // Both static fields are set before any test builds the activity, and its first page
        // follows from them.
        ItemActivity.applicationName = "Support";
        ItemActivity.url = "https://www.telnovik.com/support";
    }

    /**
     * The shadow of the web view with id contentView, through which tests read the loaded URL and
     * the registered clients and bridges.
     */
    private static ShadowWebView web(ItemActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.contentView));
    }

    /**
     * Registers a made-up handler activity for intent with the shadow package manager, so that
     * resolving the intent succeeds.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void loadsTheUrlWithTheEmailHeaderOrTheDeepLink() {
        // A stored email is expected to go out as an email HTTP header on the first load.
        SharedPreferenceManager.setValue(SharedPreferenceKey.EMAIL, "ann@example.com", context);
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        assertEquals("https://www.telnovik.com/support", web(activity).getLastLoadedUrl());
        assertEquals("ann@example.com", web(activity).getLastAdditionalHttpHeaders().get("email"));

        SharedPreferenceManager.setValue(SharedPreferenceKey.PUSH_COUNT, 3, context);
        // A push tap carries the page in _od; opening it loads that page and resets the push count
        // from 3 to 0.
        Intent push = new Intent(context, ItemActivity.class).putExtra("_od", "https://mobile.telnovik.com/offers/welcome");
        activity = Robolectric.buildActivity(ItemActivity.class, push).setup().get();
        assertEquals("https://mobile.telnovik.com/offers/welcome", web(activity).getLastLoadedUrl());
        assertEquals(0, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context));
    }

    @Test
    public void cookiesOfTheAppsOwnPagesAreKept() {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        WebViewClient client = web(activity).getWebViewClient();
        // A web view that reports progress 100, so the client's onPageFinished sees a fully loaded
        // page.
        WebView finished = new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
        CookieManager cookies = CookieManager.getInstance();
        // A cookie on another domain is not read, so the promo stays unset.
        cookies.setCookie("https://other.example.com", "promo=ELSEWHERE");
        client.onPageFinished(finished, "https://other.example.com/");
        assertNull(SharedPreferenceManager.getStringValue(SharedPreferenceKey.PROMO, context));

        String page = "https://mobile.telnovik.com/account";
        // Each cookie on the app's own page is expected to land under its own preference key;
        // EcomMemberId also becomes the SDK attribute ECommMemberID.
        for (String cookie : new String[]{"user-login=Y", "email-cookie=ann@example.com", "EcomMemberId=M-77",
                "cname=Ann|Lee", "promo=SPRING", "storeId=12"}) {
            cookies.setCookie(page, cookie);
        }
        client.onPageFinished(finished, page);
        assertEquals("Y", SharedPreferenceManager.getStringValue(SharedPreferenceKey.IS_LOGGED_IN, context));
        assertEquals("ann@example.com", SharedPreferenceManager.getStringValue(SharedPreferenceKey.EMAIL, context));
        assertEquals("M-77", SharedPreferenceManager.getStringValue(SharedPreferenceKey.ECOM_MEMBER_ID, context));
        assertEquals("M-77", MarketingCloudSdk.getInstance().getRegistrationManager().getAttributes().get("ECommMemberID"));
        assertEquals("Ann|Lee", SharedPreferenceManager.getStringValue(SharedPreferenceKey.CUSTOMER_NAME, context));
        assertEquals("SPRING", SharedPreferenceManager.getStringValue(SharedPreferenceKey.PROMO, context));
        assertEquals("12", SharedPreferenceManager.getStringValue(SharedPreferenceKey.STORE_ID, context));
    }

    @Test
    public void linksBridgesDownloadsAndPermissionRequests() throws Exception {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.contentView);
        WebViewClient client = web(activity).getWebViewClient();
        // An https link of the app stays in the web view, while a tel: link is handed to another
        // activity with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.telnovik.com/shop"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals("tel:5550100", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link that nothing handles goes to the store.
        shadowOf((Application) context).checkActivities(true);
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(ItemActivity.appStoreURL)));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals(ItemActivity.appStoreURL, shadowOf(activity).getNextStartedActivity().getDataString());

        // The openBrowser bridge is expected to start a view intent for the URL it is given.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("https://partners.telnovik.com/")));
        ((ItemFragment.OpenBrowserJavascriptInterface) web(activity).getJavascriptInterface("openBrowser"))
                .postMessage("https://partners.telnovik.com/");
        assertEquals("https://partners.telnovik.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        ((ItemFragment.SendSmsJavascriptInterface) web(activity).getJavascriptInterface("sendSMS"))
                .postMessage("55501:JOIN:alerts:No messaging app");
        // The sendSMS message has four colon-separated parts. With no messaging handler
        // resolvable, the last part is shown in a dialog once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No messaging app", message.getText().toString());

        // The filename in the Content-Disposition has parent-directory steps, yet the request's
        // destination is expected to end in /Download/bill.pdf.
        web(activity).getDownloadListener().onDownloadStart("https://www.telnovik.com/bill.pdf", "agent",
                "attachment; filename=\"../../bill.pdf\"", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request may arrive later, so the loop idles the main looper and sleeps 20 ms, up to
        // 50 times (about one second), until a request appears.
        for (int i = 0; i < 50 && shadowOf(downloads).getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/bill.pdf"));

        // Location, unretained, and the camera alone go to the app's own pages only.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        List<String> answers = new ArrayList<>();
        // Each page goes through the geolocation prompt and then a camera-plus-microphone request,
        // and every answer is collected in order.
        for (String page : new String[]{"https://www.telnovik.com/", "https://other.example.com/"}) {
            web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt(page,
                    (origin, allow, retain) -> answers.add(allow + " " + retain));
            web(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(page);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add(Arrays.toString(resources));
                }

                public void deny() {
                    answers.add("denied");
                }
            });
        }
        // The app's page gets location without retain and only the video capture resource; the
        // other page is refused both.
        assertEquals(Arrays.asList("true false", "[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", "false false", "denied"), answers);
    }

    @Test
    public void drawerListsTheHamburgerAppsAndOpensOne() {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        // The drawer lists 6 entries from the stored app list, the last being My Rep.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("My Rep", list.getAdapter().getItem(5));

        // Clicking position 5 opens a new item screen on My Rep, with a query appended to its URL,
        // and finishes this one.
        list.performItemClick(null, 5, 5);
        assertEquals(ItemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("My Rep", ItemActivity.applicationName);
        assertTrue(ItemActivity.url.startsWith("https://www.telnovik.com/my-rep?make="));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesMenuItemOpensMyMessages() {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class).setup().get();
        // The options menu is inflated into a MenuBuilder and its messages item is selected
        // directly; after idling, the title and page change to My Messages.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_message));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My Messages", activity.getSupportActionBar().getTitle());
        assertTrue(web(activity).getLastLoadedUrl().startsWith("https://mobile.telnovik.com/my-messages?make="));
    }

    @Test
    public void resumeWithExtrasOpensTheOpenDirectUrl() {
        // A notification tap with OPEN_DIRECT_URL set lowers the count by one, from 2 to 1, loads
        // that URL with the query appended and clears the field.
        SharedPreferenceManager.setValue(SharedPreferenceKey.PUSH_COUNT, 2, context);
        MainApplication.OPEN_DIRECT_URL = "https://mobile.telnovik.com/offers/spring";
        Intent tap = new Intent(context, ItemActivity.class).putExtra("from", "notification");
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class, tap).setup();
        assertEquals(1, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context));
        assertTrue(web(controller.get()).getLastLoadedUrl().startsWith("https://mobile.telnovik.com/offers/spring?make="));
        assertNull(MainApplication.OPEN_DIRECT_URL);
        // Later resumes keep the count and the page.
        controller.pause().resume().pause().resume();
        assertEquals(1, SharedPreferenceManager.getIntValue(SharedPreferenceKey.PUSH_COUNT, context));
        assertTrue(web(controller.get()).getLastLoadedUrl().startsWith("https://mobile.telnovik.com/offers/spring?make="));
    }

    @Test
    public void mainScreenComesBackAfterThirtyMinutesAway() {
        // A short pause and stop followed by a restart keeps the screen open.
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class).setup();
        controller.pause().stop();
        controller.restart();
        assertFalse(controller.get().isFinishing());

        controller.stop();
        // The clock of System.currentTimeMillis does not move here: the stop is dated back.
        ReflectionHelpers.setField(controller.get(), "WentTime", System.currentTimeMillis() - 31 * 60 * 1000L);
        // With WentTime 31 minutes back, past the thirty-minute mark, the restart finishes the
        // screen and starts MainTabActivity.
        controller.restart();
        assertTrue(controller.get().isFinishing());
        Intent main = shadowOf(controller.get()).getNextStartedActivity();
        // Started intents without a component are skipped until the explicit one for the main
        // screen turns up.
        while (main.getComponent() == null) {
            main = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
    }
}
