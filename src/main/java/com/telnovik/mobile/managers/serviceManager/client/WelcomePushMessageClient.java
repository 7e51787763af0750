/*
 * Retrofit interface that asks the backend for a device's registration status.
 * ExactTargetPushMessage parses the raw reply and triggers a welcome push when the status is
 * success.
 */
package com.telnovik.mobile.managers.serviceManager.client;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WelcomePushMessageClient {

    @GET("/mobileapp/XWelcomePushMessage")
    Call<ResponseBody> getInstalledDeviceStatus(@Query("reqSrc") String reqSrc,
                                                @Query("appOS") String appOS,
                                                @Query("userSubscriberId") String userSubscriberId,
                                                @Query("userDeviceId") String userDeviceId
                                                );

}
