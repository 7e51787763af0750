/*
 * A MenuActivity subclass, used as a fragment, that inflates the grid layout and registers itself
 * on the shared preferences file. It fills the grid with an ApplicationAdapter2 built over the
 * stored list. A tap hands the tapped item to MenuActivity's openApplication. When the
 * APPLIACTIONS key changes, the grid gets a fresh adapter built from the newly parsed list.
 */
package com.telnovik.mobile.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.models.Application;
import com.telnovik.mobile.models.ApplicationAdapter2;
import com.telnovik.mobile.models.ApplicationModel;

/**
 * Second page of the main screen: the enabled main-screen apps after the eighth, opened with the
 * first page's routing. It follows changes of the stored list as the first page does.
 */
public class MenuActivity2 extends MenuActivity {
    private TwoWayGridView gridView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.main_layout, null);
        // The preferences file holds its listeners only weakly, so this registration lasts as long
        // as the fragment is referenced. It hears every key, and onSharedPreferenceChanged filters
        // them.
        SharedPreferenceManager.getSharedPreference(rootView.getContext()).registerOnSharedPreferenceChangeListener(this);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        gridView2 = rootView.findViewById(R.id.gridview);
        // A transparent selector hides the platform's pressed highlight on grid cells.
        gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView2.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so positions follow what ApplicationAdapter2
                // lists rather than the raw stored list.
                openApplication((Application) parent.getAdapter().getItem(position));
            }
        });
        showApplications();
        return rootView;
    }

    private void showApplications() {
        ApplicationModel applicationModel = SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, getActivity());
        // With nothing stored, the grid keeps its current adapter, or none when the view is first
        // created.
        if (applicationModel != null) {
            gridView2.setAdapter(new ApplicationAdapter2(getActivity(), applicationModel.getApplications()));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips changes that arrive while the fragment is detached, when getActivity() is null and
        // getObject would get no context; other keys are ignored.
        if (getActivity() != null && SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS.getKey().equals(key)) {
            showApplications();
        }
    }
}
