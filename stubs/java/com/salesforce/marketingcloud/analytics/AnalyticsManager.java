// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.analytics;

import android.util.Log;

/**
 * Page views go to the log only.
 */
public class AnalyticsManager {

    public void trackPageView(String url, String title) {
        Log.d("AnalyticsManager", "Page view " + url + ": " + title);
    }
}
