/*
 * Shows one page of the app's site in a WebView, chosen from a "_od" argument or else from a
 * static URL, and links that page to Android features. onCreateView installs all settings and
 * handlers once, and after that the page drives the work. The chrome client answers camera and
 * location requests. The view client tracks progress, hands non-web links to other apps and, when
 * an app page finishes, copies selected cookies into shared preferences. Two JavaScript bridges
 * let the page send an SMS or open a URL. A camera request can outlive one call: it is stored
 * until onRequestPermissionsResult answers it.
 */
package com.telnovik.mobile.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ItemFragment extends Fragment {


    /**
     * Matched in onRequestPermissionsResult to find the pending WebView camera request.
     */
    private static final int REQUEST_CODE_CAMERA = 5;

    private ProgressBar progressBar;
    WebView webView;
    boolean _timeout = true;
    /**
     * Static, so one URL is shared by every instance. It must be set through setWebViewUrl or a
     * deep link before a view without a "_od" argument is built, because initViews calls contains
     * on it.
     */
    private static String webViewUrl;
    /**
     * Holds the WebView camera request while the OS permission dialog is open, until
     * onRequestPermissionsResult grants or denies it.
     */
    private PermissionRequest cameraPermissionRequest;

    /**
     * Mandatory empty constructor
     */
    public ItemFragment() {
    }

    public static void setWebViewUrl(String _webViewUrl) {
        webViewUrl = _webViewUrl;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is rebound to the activity as its context before the layout is inflated.
        LayoutInflater localInflator = inflater.cloneInContext(getActivity());
        View root = localInflator.inflate(R.layout.fragment_item, container, false);
        initViews(root);
        return root;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(View view) {
        Context context = getActivity().getApplicationContext();
        // Must run before any page finishes, because onPageFinished calls
        // CookieSyncManager.getInstance(), which throws if no instance was created.
        CookieSyncManager.createInstance(context);
        progressBar = view.findViewById(R.id.progressBar);
        String email;
        webView = view.findViewById(R.id.contentView);

        WebSettings webSettings = webView.getSettings();
        // adding GOW-MOBILE-APP to webView agent string
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "GOW-MOBILE-APP");
        webSettings.setJavaScriptEnabled(true);
        // file: URLs may load in the view, but the next two settings stop scripts on file: pages
        // from reading other files or other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
        // A cached copy is used whenever one exists, even if it has expired; the network is used
        // only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Saved from the "email-cookie" cookie by onPageFinished, so it is null until such a page
        // has loaded.
        email = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL, context);

        String deepLink = null;
        Bundle extras = this.getArguments();
        if( extras != null ) {
            deepLink = extras.getString("_od");
        }

        // A non-empty deep link replaces the static URL, so fragments built later open it too, and
        // it clears the badge count; an empty string counts as no link.
        if( deepLink != null && !deepLink.isEmpty()){
            webViewUrl = deepLink;
            webView.loadUrl(deepLink);
            updatePushBadgeNo();
        }
        else {
            // Opening any URL that contains "my-messages" also resets the badge count.
            if( webViewUrl.contains("my-messages"))
                updatePushBadgeNo();

            // The email goes out as a request header only on this first load; later navigation
            // inside the view sends no such header.
            if (email != null) {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", email);
                webView.loadUrl(webViewUrl, headers);
            } else {
                webView.loadUrl(webViewUrl);
            }

        }

        // Page script reaches these as window.openBrowser.postMessage(...) and
        // window.sendSMS.postMessage(...).
        webView.addJavascriptInterface(new OpenBrowserJavascriptInterface(), "openBrowser");
        webView.addJavascriptInterface(new SendSmsJavascriptInterface(), "sendSMS");
        webView.setWebChromeClient(new TelnoVikWebChromeClient());
        webView.setWebViewClient(new TelnoVikWebViewClient());

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                // The argument order is fixed: doInBackground reads the URL at index 0 and the
                // content disposition at index 2, and never reads the user agent at index 1.
                DownloadFiles downloadFiles = new DownloadFiles();
                downloadFiles.execute(url , userAgent, contentDisposition);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down acts, so the matching key-up does not call goBack a second time.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back steps through the page history. When no history is left,
                            // returning false lets the activity handle Back.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionRequest exists only from Lollipop on, so on older versions the result is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    // Only the first result is checked because only CAMERA was requested; an empty
                    // array, as after a cancelled dialog, counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        cameraPermissionRequest.deny();
                    }
                    break;
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // this  will let us store the instance of fragment
        setRetainInstance(true);

    }


    private class TelnoVikWebChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Below Lollipop the request is left unanswered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the app's own pages get the camera, and nothing else they ask for.
                if (!isAppPage(request.getOrigin().toString())
                        || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    request.deny();
                    return;
                }
                // The OS is asked only when the camera permission is missing; otherwise the page
                // is granted the camera at once.
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    // The page waits until onRequestPermissionsResult answers the stored request.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
                    cameraPermissionRequest = request;
                } else {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                }
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A newly created ARGB_8888 bitmap is fully transparent, so video elements show a
            // blank 10x10 poster.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Granted to the app's own pages only, and not retained
            callback.invoke(origin, isAppPage(origin), false);
        }
    }

    /**
     * A plain prefix match against the R.string.Domain and R.string.UrlPrefix values. Permission
     * origins are converted to strings first and compared the same way.
     */
    private boolean isAppPage(String url) {
        return url.startsWith(getString(R.string.Domain)) || url.startsWith(getString(R.string.UrlPrefix));
    }

    /**
     * Stores zero under PUSH_COUNT. It runs when a deep link or a "my-messages" URL opens.
     */
    private void updatePushBadgeNo(){
        // set push badge number with 0
        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT, 0, getContext());
    }


    private class TelnoVikWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Flushes the cookie store before the cookies are read below.
            CookieSyncManager.getInstance().sync();
            _timeout = false;

            // Cookies are copied only when loading is complete, the fragment is still attached (so
            // getContext is not null) and the URL is an app page.
            if (view.getProgress() == 100 && isAdded() && isAppPage(url)) {
                CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager.hasCookies()) {
                    cookieManager.setAcceptCookie(true);
                    String cookies = cookieManager.getCookie(url);
                    if (cookies != null) {
                        // Example: "user-login=true; cname=x" splits into "user-login=true" and "
                        // cname=x". After the "=" split and trim, the keys "user-login" and
                        // "cname" get "true" and "x". Only the text between the first and second
                        // "=" is kept as the value.
                        String[] cookieArray = cookies.split(";");
                        final Context context = getContext();
                        if (cookies.length() > 0) {
                            // a cookie without a value is skipped
                            for (String cookie : cookieArray) {
                                String key = "";
                                String[] cookieSplit = cookie.split("=");
                                String value = "";
                                if (cookieSplit.length > 1) {
                                    key = cookieSplit[0].trim();
                                    value = cookieSplit[1].trim();
                                }
                                // Unknown keys fall to default and are ignored. So does the empty
                                // key left by a cookie without a value.
                                switch (key) {
                                    case "user-login":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.IS_LOGGED_IN, value, context);
                                        break;
                                    case "email-cookie":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL, value, context);
                                        break;
                                    case "EcomMemberId":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.ECOM_MEMBER_ID, value, context);
                                        // A failure here is logged, and the loop goes on to the
                                        // remaining cookies.
                                        try {
                                            MarketingCloudSdk.getInstance().getRegistrationManager().edit()
                                                    .setAttribute("ECommMemberID", value).commit();
                                        } catch (Exception exc) {
                                            Log.e("ERROR>>>", exc.getMessage(), exc);
                                        }
                                        break;
                                    case "cname":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.CUSTOMER_NAME, value, context);
                                        break;

                                    case "promo":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PROMO, value, context);
                                        break;

                                    case "storeId":
                                        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.STORE_ID, value, context);
                                        break;
                                    default:
                                        break;

                                }
                            }
                        }
                    }
                }
            }
            super.onPageFinished(view, url);
            // The bar is hidden after every finished page, whether or not it is an app page.
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown and reset to zero at each page start; onPageFinished hides it again.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // iTunes links and URLs ending in ".pdf" turn the wide viewport on, then fall
                // through to the external intent below.
                if (url.startsWith("https://itunes.apple.com") || url.endsWith(".pdf")) {
                    view.getSettings().setUseWideViewPort(true);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.getSettings().setUseWideViewPort(false);
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                // When startActivity throws, for example because no app takes the link, a non-http
                // link calls ItemActivity.openGooglePlay and an http link is dropped.
                if (!url.startsWith("http")) {
                    ItemActivity.openGooglePlay(getActivity().getApplication().getApplicationContext());

                }
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // certificate errors are never bypassed; the default handling cancels the load
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
    }

    /**
     * Takes colon-separated text: the number at index 0, the body at 1 and the dialog text at 3;
     * index 2 is never read. A colon inside the body moves every later field along.
     */
    public class SendSmsJavascriptInterface {
        private static final int SMS_NUMBER_INDEX = 0;
        private static final int SMS_BODY_INDEX = 1;
        private static final int NO_APP_ERROR_INDEX = 3;

        /**
         * Runs on a WebView background thread when page script calls it. A null activity means the
         * fragment is detached, and then nothing happens.
         */
        @JavascriptInterface
        public void postMessage(String data) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Fields are read by position, so the data needs at least four parts for every
                // branch to find its text.
                String[] sms_data = data.split(":");
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("sms:" + sms_data[SMS_NUMBER_INDEX]);
                smsIntent.setData(uri);
                smsIntent.putExtra("sms_body", sms_data[SMS_BODY_INDEX]);
                if (smsIntent.resolveActivity(activity.getPackageManager()) !=  null) {

                    final TelephonyManager telephonyManager =
                            (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                    // The SMS app opens only when a SIM is present; otherwise, or when no app
                    // resolves the intent, the page-supplied text is shown in a dialog.
                    if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                        startActivity(smsIntent);
                    } else {
                        new AlertDialog.Builder(activity)
                                .setMessage(sms_data[NO_APP_ERROR_INDEX])
                                .setPositiveButton(R.string.common__ok, null)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(activity)
                            .setMessage(sms_data[NO_APP_ERROR_INDEX])
                            .setPositiveButton(R.string.common__ok, null)
                            .show();
                }

            }
        }
    }



    /**
     * Opens the given URL in an outside app when one resolves it. Otherwise nothing happens and
     * the page gets no answer.
     */
    public class OpenBrowserJavascriptInterface {
        @JavascriptInterface
        public void postMessage(String url) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    }

    private class DownloadFiles extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... param) {
            // Used when the Content-Disposition has no "filename=".
            String fileName = "temp.tmp";
            Uri source = Uri.parse(param[0]);

            // Example: 'attachment; filename="report.pdf"' gives '"report.pdf"' after the last
            // "filename=", which becomes "report.pdf" once the quotes are stripped.
            if (param[2].lastIndexOf("filename=") > -1) {
                // Only the name's last part is kept, so the file stays in the downloads folder.
                fileName = new File(param[2].substring(param[2].lastIndexOf("filename=") + "filename=".length()).replaceAll("\"", "")).getName();

            }

            DownloadManager.Request request = new DownloadManager.Request(source);

            // The finished file goes to the public Downloads folder and is indexed by the media
            // scanner. A notification shows while it downloads and after it completes.
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            // enqueue returns at once and DownloadManager carries out the transfer, so this task
            // always returns null.
            dm.enqueue(request);

            return null;
        }
    }
}
