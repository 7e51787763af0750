/*
 * Notified when the backend confirms that the device details were stored.
 */
package com.telnovik.mobile.managers.serviceManager.callbacks;

public interface SaveDeviceInfoCallBack {

    void onSavedSuccess();
}
