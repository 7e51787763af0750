/*
 * Receives the subscriber ID found for a device; DeviceInfo passes null when the lookup reports
 * failure.
 */
package com.telnovik.mobile.managers.serviceManager.callbacks;

public interface RetrieveSubscriberIdCallBack {

    void onRetrievalSuccess(String subscriberID);
}
