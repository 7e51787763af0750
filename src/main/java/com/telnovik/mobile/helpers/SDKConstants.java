package com.telnovik.mobile.helpers;

/**
 * Settings of the Marketing Cloud SDK account that the app registers with.
 */
public class SDKConstants {

    public static String getSalesforceAppId() {
        return "4f1c2a9e-7b3d-4e21-9a6f-0c8d5e7b1a23";
    }

    public static String getSalesforceAccessToken() {
        return "mc7tk2v9qxr4hz8wn3pe5dfa";
    }

    public static String getFireBaseSenderId() {
        return "284811400127";
    }

    public static String getMarketingCloudServerUrl() {
        return "https://mc.exacttargetapis.com/";
    }

    public static String getMID() {
        return "7281104";
    }
}
