/*
 * Builds Retrofit instances aimed at the application's own backend, with Gson converting JSON
 * bodies to and from model objects.
 */
package com.telnovik.mobile.managers.serviceManager;

import com.telnovik.mobile.MainApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {


    /**
     * A new Retrofit instance is built on every call, and nothing is cached between calls.
     */
    public static Retrofit getLocalServiceClient() {

        return new Retrofit.Builder()
                .baseUrl(MainApplication.DOMAIN)
                .addConverterFactory(GsonConverterFactory.create()).build();

    }
}
