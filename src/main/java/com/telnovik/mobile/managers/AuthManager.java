package com.telnovik.mobile.managers;

import android.util.Base64;

/**
 * The backend's calls carry HTTP Basic credentials of the mobile app.
 */
public class AuthManager {
    private static final String USERNAME = "gowmobile";
    private static final String PASSWORD = "M0bile-App#2019";

    public static String getBase64Credentials() {
        String credentials = USERNAME + ":" + PASSWORD;
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }
}
