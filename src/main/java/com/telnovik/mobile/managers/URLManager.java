package com.telnovik.mobile.managers;

import android.content.Context;
import android.net.Uri;

import com.telnovik.mobile.managers.SharedPreferenceManager.SharedPreferenceKey;

/**
 * Appends stored values to the URLs the app opens, as "&name=value" query parameters ("?" for
 * the first one when the URL has no query yet). Unset values go as empty strings.
 */
public class URLManager {

    // Web pages of the app: the device parameters and the promo code.
    public static String getModifiedUrl(String url, Context context) {
        return addParameter(getOpenDirectModifiedURL(url, context), "promo", stored(SharedPreferenceKey.PROMO, context));
    }

    // Open-direct URLs of a push get the device parameters, as MainApplication builds them.
    public static String getOpenDirectModifiedURL(String url, Context context) {
        url = addParameter(url, "make", DeviceManager.getVendor());
        url = addParameter(url, "model", DeviceManager.getDeviceModel());
        url = addParameter(url, "userDeviceId", stored(SharedPreferenceKey.DEVICE_ID, context));
        url = addParameter(url, "userSubscriberId", stored(SharedPreferenceKey.SUBSCRIBER_ID, context));
        url = addParameter(url, "appOS", DeviceManager.getOS());
        url = addParameter(url, "reqSrc", "gowApp");
        url = addParameter(url, "appBuildNo", "415");
        return addParameter(url, "appVersion", "2.25.0");
    }

    public static String getGoAUrl(String url, Context context) {
        url = addParameter(url, "ecomMemberId", stored(SharedPreferenceKey.ECOM_MEMBER_ID, context));
        url = addParameter(url, "storeId", stored(SharedPreferenceKey.STORE_ID, context));
        return addParameter(url, "userSubscriberId", stored(SharedPreferenceKey.SUBSCRIBER_ID, context));
    }

    public static String getLifeLockUrl(String url, Context context) {
        url = addParameter(url, "email", stored(SharedPreferenceKey.EMAIL, context));
        return addParameter(url, "promo", stored(SharedPreferenceKey.PROMO, context));
    }

    public static String addReliasheildParams(String url, Context context) {
        url = addParameter(url, "email", stored(SharedPreferenceKey.EMAIL, context));
        url = addParameter(url, "cname", stored(SharedPreferenceKey.CUSTOMER_NAME, context));
        return addParameter(url, "userSubscriberId", stored(SharedPreferenceKey.SUBSCRIBER_ID, context));
    }

    private static String stored(SharedPreferenceKey key, Context context) {
        String value = SharedPreferenceManager.getStringValue(key, context);
        return value != null ? value : "";
    }

    private static String addParameter(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + Uri.encode(value);
    }
}
