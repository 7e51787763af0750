/*
 * Shows the home screen: two pages, MenuActivity and MenuActivity2, in a ViewPager linked to a tab
 * strip, plus a message banner. onCreate finds the widgets first, then builds the pager, then asks
 * DeviceInfo for the home message. The callback fills in the banner or hides it. Both banner
 * buttons go through onClick, where one opens the app's store listing and the other hides the
 * banner.
 */
package com.telnovik.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnovik.mobile.ETRegisterService;
import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.serviceManager.callbacks.GetHomeMessageCallback;
import com.telnovik.mobile.managers.serviceManager.stubs.DeviceInfo;
import com.telnovik.mobile.models.HomeMessage;
import com.telnovik.mobile.models.ViewPagerAdapter;

public class MainTabActivity extends ETRegisterService implements View.OnClickListener{

    private ViewPagerAdapter adapter;

    private MenuActivity menuActivity;
    private MenuActivity2 menuActivity2;

    private ViewPager viewPager;
    private TabLayout allTabs;

    //Message Banner.
    private Group messageGroup;
    private TextView messageTextView;
    private View updateAppButton;
    private View dismissButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_activity);

        getSupportActionBar().hide();

        getAllWidgets();
        setupViewPager();

        //Calling the service to show the home message banner if required.
        appHomeMessage();
    }

    private void getAllWidgets(){

        messageGroup = findViewById(R.id.groupMessage);
        messageTextView = findViewById(R.id.textViewMessage);
        // Both banner buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.buttonUpdateApp).setOnClickListener(this);
        findViewById(R.id.buttonDismiss).setOnClickListener(this);

        viewPager = findViewById(R.id.viewpager);

        allTabs = findViewById(R.id.tab_layout);
        allTabs.setTabMode(TabLayout.MODE_FIXED);
        allTabs.setTabGravity(TabLayout.GRAVITY_FILL);

        // The pager takes one third of the screen height in pixels, using integer division; for
        // example, 1920 gives 640.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.height = (height/3);
        viewPager.setLayoutParams(params);
    }

    private void setupViewPager(){
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        menuActivity = new MenuActivity();
        menuActivity2 = new MenuActivity2();

        // The titles are empty, so the tabs show no text and act only as page markers.
        adapter.addFragment(menuActivity, "");
        adapter.addFragment(menuActivity2, "");

        setViewPageAdapter();
    }

    private void setViewPageAdapter(){

        viewPager.setAdapter(adapter);
        // Passing true rebuilds the tabs whenever the adapter's content changes.
        allTabs.setupWithViewPager(viewPager,true);
    }

    private void appHomeMessage(){
        GetHomeMessageCallback getHomeMessageCallback = new GetHomeMessageCallback() {
            @Override
            public void onSuccess(HomeMessage homeMessage) {

                // The banner is shown only when notificationRequired is set. A false flag and an
                // error both hide it.
                if(homeMessage.notificationRequired){

                    messageTextView.setText(homeMessage.notificationMessage);
                    messageGroup.setVisibility(View.VISIBLE);
                } else { messageGroup.setVisibility(View.GONE); }
            }

            @Override
            public void onError(String errorMessage) {
                messageGroup.setVisibility(View.GONE);
            }
        };

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.getHomeMessage(MainTabActivity.this, getHomeMessageCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUpdateApp:
                final String appPackageName = "com.telnovik.mobile";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case R.id.buttonDismiss:
                messageGroup.setVisibility(View.GONE);
                break;
        }
    }
}
