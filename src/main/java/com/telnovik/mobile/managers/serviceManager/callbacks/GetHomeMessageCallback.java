/*
 * Receives the outcome of a home message request: either a parsed message or an error text.
 */
package com.telnovik.mobile.managers.serviceManager.callbacks;

import com.telnovik.mobile.models.HomeMessage;

public interface GetHomeMessageCallback {

    void onSuccess(HomeMessage response);

    void onError(String errorMsg);
}
