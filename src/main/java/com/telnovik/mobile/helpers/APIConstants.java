/*
 * Groups the fixed credential strings of two remote APIs into two enums, each constant carrying
 * one string that getKey returns.
 */
package com.telnovik.mobile.helpers;

/**
 * Credentials of the push API and of Salesforce, each read through getKey().
 */
public class APIConstants {

    /**
     * Client and user credentials of the push API; each constant's key is the string given in its
     * declaration.
     */
    public enum ExactTargetApi {
        CLIENT_ID("gow-push-client"),
        CLIENT_SECRET("q8Yu1IaF7dRp8Fy7"),
        USERNAME("gowapp"),
        PASSWORD("Push-2019!");

        private final String key;

        ExactTargetApi(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * GRANT_TYPE holds the OAuth password grant type, which goes with the USERNAME and PASSWORD
     * below.
     */
    public enum SalesforceApi {
        GRANT_TYPE("password"),
        CLIENT_ID("3MVG9gow.sms.alerts"),
        CLIENT_SECRET("5518203944761205"),
        USERNAME("sms-integration@telnovik.com"),
        PASSWORD("Alerts-2019!");

        private final String key;

        SalesforceApi(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
