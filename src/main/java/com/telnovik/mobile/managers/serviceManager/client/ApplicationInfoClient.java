/*
 * Retrofit interface for fetching application info from the backend. It returns the raw body for
 * the caller to parse, and the credentials and media type travel in headers.
 */
package com.telnovik.mobile.managers.serviceManager.client;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ApplicationInfoClient {

    @GET("/mobileapp/applications")
    Call<ResponseBody> getApplicationInfo(@Header("Authorization") String authorization,
                                          @Header("Accept") String accept  );
}
