package com.telnovik.mobile.managers.serviceManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;

/**
 * Clients of the push API and of Salesforce. Their calls name absolute URLs, so the base URL only
 * has to be valid.
 */
public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass) {
        return RetrofitManager.getLocalServiceClient().create(serviceClass);
    }

    /**
     * Every call of the returned client carries the token as "Bearer" Authorization.
     */
    public static <S> S createService(Class<S> serviceClass, final String token) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token).build();
                return chain.proceed(request);
            }
        }).build();
        return RetrofitManager.getLocalServiceClient().newBuilder().client(client).build().create(serviceClass);
    }
}
