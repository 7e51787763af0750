/*
 * Builds the main screen's app grid and decides how each tapped app opens. onCreateView reads the
 * stored app list, drops apps that are on the main page but disabled, and fills the grid; if
 * nothing is stored it rereads once after a delay when online, or offers a retry offline.
 * onSharedPreferenceChanged keeps the grid, login flag and warning toasts in step with later
 * preference writes, using the static fields that onCreateView fills. Creating the view also
 * starts the location-permission flow that turns on geofence messaging, and the account picker
 * whose chosen email is posted to a service and, on success, stored.
 */
package com.telnovik.mobile.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.AccountPicker;
import com.telnovik.mobile.MainApplication;
import com.telnovik.mobile.R;
import com.telnovik.mobile.helpers.UIHelper;
import com.telnovik.mobile.managers.AuthManager;
import com.telnovik.mobile.managers.NetworkManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.URLManager;
import com.telnovik.mobile.managers.serviceManager.RetrofitManager;
import com.telnovik.mobile.managers.serviceManager.client.DeviceInfoClient;
import com.telnovik.mobile.managers.serviceManager.stubs.ApplicationInfo;
import com.telnovik.mobile.models.Application;
import com.telnovik.mobile.models.ApplicationAdapter;
import com.telnovik.mobile.models.ApplicationModel;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuActivity extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so one grid, adapter, login flag and app model are shared by every instance; each
     * onCreateView replaces them, and the preference listener works on whatever was set last.
     */
    public static TwoWayGridView gridView;
    public static ApplicationAdapter modifiedApplicationAdapter;
    /**
     * True only when the stored IS_LOGGED_IN value is "Y" (any case in onCreateView, exact in the
     * listener).
     */
    public static boolean IS_USER_LOGGED_IN;
    public static ApplicationModel applicationModel;
    NotificationManager notificationManager;
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; PERMISSION_REQUEST
     * is for location, REQUEST_CODE_PICK_ACCOUNT for the account picker.
     */
    private static final int PERMISSION_REQUEST = 5;
    private DeviceInfoClient deviceInfoClient;
    /**
     * Set in onCreateView and used by the network callback in updateInitialEmail to read and write
     * preferences.
     */
    private Context mcontext;
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private static final int REQUEST_CODE_PICK_ACCOUNT = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_layout, null);
        SharedPreferenceManager.getSharedPreference(rootView.getContext()).registerOnSharedPreferenceChangeListener(this);
        gridView = rootView.findViewById(R.id.gridview);
        new ApplicationInfo().getApplicationInfo(getContext());

        mcontext = getActivity();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // The LayoutParams object is edited in place before the first layout pass, so the screen
        // width takes effect without a setLayoutParams call.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.width = screenWidth;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Shown before any branch below; each branch dismisses it once it has a list or an error
        // to show.
        progressDialog = UIHelper.showProgressDialog(rootView.getContext(), "", getString(R.string.RetrieveApplicationMessage));
        // A missing value or any value other than "Y" (checked case-insensitively) counts as
        // logged out.
        String isLoggedIn = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.IS_LOGGED_IN, rootView.getContext());
        if (isLoggedIn != null) {
            if (isLoggedIn.equalsIgnoreCase("Y"))
                IS_USER_LOGGED_IN = true;
            else
                IS_USER_LOGGED_IN = false;
        } else
            IS_USER_LOGGED_IN = false;
        applicationModel = SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, rootView.getContext());
        if (applicationModel != null) {
            List<Application> applications = applicationModel.getApplications();
            // Removing while counting up needs i-- so the next item is not skipped: for [A, B, C]
            // with B main-only and disabled, B is removed at i=1, i drops to 0, the loop raises it
            // to 1 and C is checked there.
            for (int i = 0; i < applications.size(); i++) {
                Application app = applications.get(i);
                Log.d("application", app.getImageUrl());
                if (app.isAvailableInMain() && app.isAppEnabled() == false) {
                    applications.remove(i);
                    i--;
                }
            }
            modifiedApplicationAdapter = new ApplicationAdapter(getActivity(), applications);
            gridView.setAdapter(modifiedApplicationAdapter);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (NetworkManager.isNetworkAvailable(getActivity())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A local variable that shadows the static applicationModel, so the static
                    // field stays null on this path and the warning toasts below are not shown.
                    ApplicationModel applicationModel = SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, getContext());
                    if (applicationModel != null) {
                        modifiedApplicationAdapter = new ApplicationAdapter(getContext(), applicationModel.getApplications());
                        gridView.setAdapter(modifiedApplicationAdapter);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AlertDialog.Builder alertDialogBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                        else
                            alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder.setTitle("Error")
                                .setMessage(getString(R.string.ApplicationServiceErrorMessage))
                                .setCancelable(false)
                                .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    // Retry recreates the screen by finishing the host activity
                                    // and starting it again with its own intent.
                                    public void onClick(DialogInterface dialog, int id) {
                                        new ApplicationInfo().getApplicationInfo(getContext());
                                        getActivity().finish();
                                        startActivity(getActivity().getIntent());
                                    }
                                }).show();
                    }
                }
            }, 8000);

        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertDialog.Builder alertDialogBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
            else
                alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setTitle("No Internet")
                    .setMessage(getString(R.string.NoInternetMessage))
                    .setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new ApplicationInfo().getApplicationInfo(getContext());
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }
                    }).show();
        }
        // Run on every view creation, after the list is set up; the email picker is limited by its
        // own counter.
        checkPermissions();
        popupEmailPicker();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // Prevent GridView from changing a child's background colour
        // Only the cached path has set applicationModel by now, so warnings show at creation only
        // when a stored list existed.
        if (applicationModel != null) {
            initiateWarningToast(applicationModel.getApplications());
        }
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE keeps the grid from acting on drags, while down and up
                // events still reach it so taps fire onItemClick.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter in use, so it is taken from the filtered list
                // when one was set.
                Application appValue = (Application) parent.getAdapter().getItem(position);
                openApplication(appValue);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The 8-second re-read ends with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens an app of either page of the main screen.
     */
    void openApplication(Application appValue) {
        MainApplication.isAppOpned = false;
        // Offline taps do nothing and show no message; the flag above is still reset first.
        if (NetworkManager.isNetworkAvailable(getActivity()) == false) {
            return;
        }
        if (appValue.isWebApplication()) {
            if (appValue.isAgentUrl()) {
                if (appValue.getName().equals("LifeLock")) {
                    String url = URLManager.getLifeLockUrl(appValue.getApplicationUrl(), getContext());
                    openInBrowser(url);
                } else if (appValue.getName().equals("Reliasheild")){
                    String url = URLManager.addReliasheildParams(appValue.getApplicationUrl(), getContext());
                    openInBrowser(url);
                } else if (appValue.getName().equals("Live TV")) {
                    // Live TV is opened through the URL scheme branch below
                } else {
                    String url = appValue.getApplicationUrl();
                    loadFragment(appValue.getName(), url);
                }
                if (appValue.isUrlScheme()) {
                    String packagename = appValue.getApplicationUrl().split(",")[0];
                    String url = appValue.getApplicationUrl().split(",")[1];
                    ItemActivity.applicationName = appValue.getName();
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packagename);
                    ItemActivity.url = url;
                    if (appValue.getName().equals("Live TV")) {
                        if (intent != null) {
                            // Live TV always opens in ItemActivity; when its package is installed,
                            // "2" is appended, so ".../live" becomes ".../live2".
                            url = url + "2";
                        }
                        loadFragment(appValue.getName(), url);
                    } else {
                        // Other apps launch the installed package directly and fall back to
                        // ItemActivity with the url when it is not installed.
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            loadFragment(appValue.getName(), url);
                        }
                    }
                }
            } else if (appValue.isUrlScheme()) {
                // Here the application URL is a package name, opened or sent to its store page by
                // openUrlScheme.
                String url = appValue.getApplicationUrl();
                openUrlScheme(url, getContext());
            } else {
                if (appValue.getName().equals("My Messages")) {
                    // Opening My Messages resets the push count to 0 and clears all notifications;
                    // if that write reaches the preferences this fragment listens to,
                    // onSharedPreferenceChanged redraws the grid.
                    SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT, 0, getContext());
                    notificationManager.cancelAll();
                }
                String url = URLManager.getModifiedUrl(appValue.getApplicationUrl(), getContext());
                loadFragment(appValue.getName(), url);
            }
        } else {
            // Only GoAdvantage and Subscribe are handled for non-web apps; any other name does
            // nothing.
            switch (appValue.getName()) {
                case "GoAdvantage":
                    String url = appValue.getApplicationUrl();
                    Log.d("Goadvantageurl", url);
                    url = URLManager.getGoAUrl(url, getContext());
                    loadFragment(appValue.getName(), url);
                    break;
                case "Subscribe":
                    // Subscribe passes a null url, which loadFragment sends straight to
                    // ItemActivity.
                    loadFragment(appValue.getName(), null);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] result) {
        // Only the result of the location request sent with PERMISSION_REQUEST is handled. It
        // returns at the first granted ACCESS_FINE_LOCATION entry.
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // An empty result means the request was interrupted, so nothing is enabled.
                if (result.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)
                                && result[i] == PackageManager.PERMISSION_GRANTED) {
                            enableGeofencing();
                            return;
                        }
                    }
                }
            }
        }
    }

    public void openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK starts the viewer in its own task rather than on top of this app's back stack.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    // PDF links open in the browser, everything else in ItemActivity
    public void loadFragment(String name, String url) {

        // ItemActivity reads these static fields, so they must be set before it starts.
        ItemActivity.url = url;
        ItemActivity.applicationName = name;
        if (url != null) {

            String uriPath = Uri.parse(url).getPath();
            if (uriPath != null && uriPath.toLowerCase().endsWith(".pdf")) {
                openInBrowser(url);
            } else {
                startActivity(new Intent(getContext(), ItemActivity.class));
            }
        } else
            startActivity(new Intent(getContext(), ItemActivity.class));
    }

    public void openUrlScheme(String urlScheme, Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(urlScheme);
        if (launchIntent == null) {
            String url = "market://details?id=" + urlScheme;
            openInBrowser(url);
        } else {
            context.startActivity(launchIntent);
        }
    }

    public void initiateWarningToast(List<Application> applications) {
        // One long toast per app with warnings on and a non-empty message, so several flagged apps
        // queue several toasts.
        for (Application application : applications) {
            if (application.isWarningEnabled()) {
                if (application.getWarningMessage().length() > 0)
                    UIHelper.makeLongToast(getContext(), application.getWarningMessage());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped while the fragment has no activity, since the branches need its context.
        if(this.getActivity()!=null) {
            if (key.equals(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT.getKey())) {
                if (modifiedApplicationAdapter != null) {
                    modifiedApplicationAdapter.notifyDataSetChanged();
                    gridView.invalidateViews();
                    // Setting the adapter again after invalidating makes the grid rebuild its
                    // cells, such as push-count badges.
                    gridView.setAdapter(modifiedApplicationAdapter);
                }
            } else if (key.equals(SharedPreferenceManager.SharedPreferenceKey.IS_LOGGED_IN.getKey())) {
                String isLoggedIn = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.IS_LOGGED_IN, getContext());
                // Values other than "Y" or "N" leave the current login flag unchanged; a removed
                // value counts as logged out.
                switch (isLoggedIn != null ? isLoggedIn : "N") {
                    case "Y":
                        IS_USER_LOGGED_IN = true;
                        break;
                    case "N":
                        IS_USER_LOGGED_IN = false;
                        break;
                }
            } else if (key.equals(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS.getKey())) {
                // Rereads the saved list and applies the same main-page filter as onCreateView,
                // then shows the warnings again for the new list.
                List<Application> applications = SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, getActivity()).getApplications();
                for (int i = 0; i < applications.size(); i++) {
                    Application app = applications.get(i);
                    if (app.isAvailableInMain() && app.isAppEnabled() == false) {
                        applications.remove(i);
                        i--;
                    }
                }
                ApplicationAdapter adapter = new ApplicationAdapter(getContext(), applications);
                modifiedApplicationAdapter = adapter;
                adapter.notifyDataSetChanged();
                gridView.invalidateViews();
                gridView.setAdapter(adapter);
                initiateWarningToast(applications);
            }
        }
    }

    /**
     * Granted: geofencing starts now. Not granted and a rationale is due (the user has refused
     * before): nothing happens. Otherwise, such as on first launch: the permission is requested
     * and onRequestPermissionsResult continues.
     */
    private void checkPermissions() {
        boolean shouldRequestPermissions = true;
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                shouldRequestPermissions = false;
            }
        } else {
            enableGeofencing();
            shouldRequestPermissions = false;
        }
        if (shouldRequestPermissions) {
            requestPermissions();
        }
    }

    private void enableGeofencing() {
        // The listener runs once the SDK is ready; both callers reach this only after location was
        // granted, which the lint suppression depends on.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void ready(@NonNull MarketingCloudSdk sdk) {
                sdk.getRegionMessageManager().enableGeofenceMessaging();
            }
        });
    }

    private void requestPermissions() {
        // The fragment's own requestPermissions, so the result comes back to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST);
    }

    private void popupEmailPicker() {
        String initialEmail = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.INITIAL_EMAIL, getActivity());

        // The picker appears only while no email has been stored, at most three times: with a
        // count of 2, 3 is saved and the picker opens; at 3 it no longer opens.
        if (initialEmail == null) {
            int emailPopupCount = SharedPreferenceManager.getIntValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL_POPUP_COUNT, getActivity());
            if (emailPopupCount < 3) {
                // The count is raised before launching, so a cancelled picker still uses up one of
                // the three tries.
                SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL_POPUP_COUNT, ++emailPopupCount, getActivity());
                // Any account type is offered, and the fourth argument true makes the chooser
                // appear even when only one account exists.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, null, true, null, null, null, null);
                startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored; the email stays unset and the picker may return
        // until the counter runs out.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            updateInitialEmail(email);
        }
    }

    private void updateInitialEmail(String email) {
        try {
            // The email is posted with the stored subscriber ID and credentials from AuthManager.
            String subscriberId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, mcontext);
            deviceInfoClient = RetrofitManager.getLocalServiceClient().create(DeviceInfoClient.class);
            Call<ResponseBody> call = deviceInfoClient.storeDeviceData(AuthManager.getBase64Credentials(),
                    "application/json", subscriberId, email, "android");

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // The email is saved only after an HTTP success whose JSON body has isSuccess
                    // true; any other outcome leaves INITIAL_EMAIL null.
                    if (response.isSuccessful()) {
                        String resultBody = null;
                        try {
                            // The body stream can be read once; a read error leaves resultBody
                            // null and skips parsing.
                            resultBody = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (resultBody != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultBody);
                                // getBoolean throws JSONException if the key is missing or not a
                                // boolean, which is caught below and leaves the email unsaved.
                                boolean isSuccess = jsonObject.getBoolean("isSuccess");
                                if (isSuccess) {
                                    SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.INITIAL_EMAIL, email, mcontext);
                                    Log.d("UPDATE_INITIAL_EMAIL", "POST SUCCESS!");
                                } else {
                                    Log.d("UPDATE_INITIAL_EMAIL", "POST FAILED!");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Exception ex) {
            Log.d("aaaa",ex.getLocalizedMessage());
        }
    }
}
