/*
 * Retrofit interface for the backend's device endpoints: looking up a subscriber ID by device ID,
 * storing device details, posting contact data as a form, and fetching a home message. Each call
 * carries Authorization and Accept headers whose values the caller supplies. The raw-body calls
 * leave parsing to the caller. The home message is converted to HomeMessage by the converter of
 * whichever Retrofit instance creates the client.
 */
package com.telnovik.mobile.managers.serviceManager.client;

import com.telnovik.mobile.models.HomeMessage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DeviceInfoClient {

    @GET("/mobileapp/mobile/getSubscriberId")
    Call<ResponseBody> getDeviceInfo(@Header("Authorization") String authorization,
                                     @Header("Accept") String accept,
                                     @Query("uniqueId") String deviceId);

    /**
     * Every device detail travels as a URL query parameter even though this is a POST, so none of
     * them is in a request body.
     */
    @POST("/mobileapp/mobile/storeDeviceInfo")
    Call<ResponseBody> storeDviceInfo(@Header("Authorization") String authorization,
                                      @Header("Accept") String accept,
                                      @Query("uniqueId") String deviceID,
                                      @Query("subscriberId") String subscriberId,
                                      @Query("os") String os,
                                      @Query("osVersion") String osVersion,
                                      @Query("apiLevel") String apiLevel,
                                      @Query("vendor") String vendor,
                                      @Query("deviceModel") String deviceModel
    );

    /**
     * FormUrlEncoded puts the Field values in an application/x-www-form-urlencoded body; Retrofit
     * rejects Field parameters on a method without it.
     */
    @FormUrlEncoded
    @POST("/mobileapp/mobile/devicedata")
    Call<ResponseBody> storeDeviceData(@Header("Authorization") String authorization,
                                      @Header("Accept") String accept,
                                        @Field("contactKey") String contactKey,
                                        @Field("initEmail") String initEmail,
                                        @Field("os") String os);

    /**
     * Device and subscriber IDs, OS, app version and build number go as query parameters, and the
     * reply is parsed straight into HomeMessage rather than returned raw.
     */
    @GET("/mobileapp/notification")
    Call<HomeMessage> getHomeMessage(@Header("Authorization") String authorization,
                                     @Header("Accept") String accept,
                                     @Query("userDeviceId") String deviceID,
                                     @Query("userSubscriberId") String subscriberId,
                                     @Query("appOS") String os,
                                     @Query("appVersion") String appVersion,
                                     @Query("appBuildNo") String appBuildNo
    );

}
