package com.telnovik.mobile.start;

import android.provider.Settings;

import com.squareup.picasso.PicassoProvider;
import com.telnovik.mobile.MainApplication;

import org.robolectric.Robolectric;

import java.util.UUID;

/**
 * The app as Robolectric runs it (robolectric.properties names this class): before the app's own
 * start-up, what a device and its system have done already: the device has an id, and the
 * manifest's content providers are installed.
 */
public class DeviceApplication extends MainApplication {

    @Override
    public void onCreate() {
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                    UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.telnovik.mobile.com.squareup.picasso");
        super.onCreate();
    }
}
