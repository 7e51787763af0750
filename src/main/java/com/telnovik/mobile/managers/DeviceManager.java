/*
 * Static readers of device facts from the platform Build constants and the ANDROID_ID setting.
 * Nothing is cached, so each call reads afresh.
 */
package com.telnovik.mobile.managers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceManager {

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * A fixed string, not read from the device.
     */
    public static String getOS() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SDK_INT as text, e.g. 28 becomes "28".
     */
    public static String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * The device's ANDROID_ID, which the backend keys its device records by.
     */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
