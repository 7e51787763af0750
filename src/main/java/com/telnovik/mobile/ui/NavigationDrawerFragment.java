/*
 * Builds the drawer's list view in code from the stored application list. The chosen Application
 * objects are kept in the same order as their names, so a list position indexes both. The host
 * must call setUp after creation to bind the DrawerLayout and the action-bar toggle; until then
 * isDrawerOpen answers false and the toggle is null. A tap closes the drawer and calls the host.
 * It then hands the app's name and modified URL to ItemActivity through static fields, starts
 * ItemActivity and finishes the current activity.
 */
package com.telnovik.mobile.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.URLManager;
import com.telnovik.mobile.models.Application;
import com.telnovik.mobile.models.ApplicationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The item screen's drawer: the stored apps marked for the hamburger menu. Choosing one tells the
 * host and opens that app in a new item screen.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Filled only in onCreateView, in step with the adapter's names, so a tapped list position is
     * also an index into this list.
     */
    private final List<Application> applications = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment receive onOptionsItemSelected, which passes the home button to the
        // drawer toggle.
        setHasOptionsMenu(true);
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        List<String> names = new ArrayList<>();
        ApplicationModel applicationModel = SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, getActivity());
        if (applicationModel != null) {
            for (Application application : applicationModel.getApplications()) {
                // An app appears only if it is both marked for the hamburger menu and enabled; the
                // others get no position.
                if (application.isAvailableInHamburger() && application.isAppEnabled()) {
                    applications.add(application);
                    names.add(application.getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    /**
     * Call on an AppCompatActivity that has a support action bar; otherwise the cast or
     * getSupportActionBar fails.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // False before setUp, when no drawer is bound.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        // The host must implement NavigationDrawerCallbacks, or the cast on the next line throws
        // ClassCastException; the host hears the position before the new screen starts.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
        Application application = applications.get(position);
        // Both static fields are set before startActivity, so they hold this app's values when
        // ItemActivity starts; a later tap overwrites them.
        ItemActivity.applicationName = application.getName();
        ItemActivity.url = URLManager.getModifiedUrl(application.getApplicationUrl(), getActivity());
        startActivity(new Intent(getActivity(), ItemActivity.class));
        // Finishing puts the new item screen in place of this one instead of stacking it on top.
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home/up press to open or close the drawer; other items go to the
        // default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
