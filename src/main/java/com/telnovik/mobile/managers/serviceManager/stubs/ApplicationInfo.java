/*
 * Requests the application list with Basic credentials and a JSON content type through an
 * asynchronous Retrofit enqueue, so the result arrives later in the callback. On a successful
 * answer with a body, it stores the raw body text, but only after checking that the text parses
 * into a model with a non-null applications list. Storing goes through SharedPreferenceManager, so
 * listeners on its file are told of the new value.
 */
package com.telnovik.mobile.managers.serviceManager.stubs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.telnovik.mobile.managers.AuthManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.serviceManager.RetrofitManager;
import com.telnovik.mobile.managers.serviceManager.client.ApplicationInfoClient;
import com.telnovik.mobile.models.ApplicationModel;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the app list from the backend and stores it under APPLIACTIONS, where the screens read
 * it and MenuActivity hears the change. A failed call leaves the stored list as it is.
 */
public class ApplicationInfo {

    public void getApplicationInfo(final Context context) {
        // The application context is kept because the callback can arrive after the calling
        // activity is gone, and holding it does not keep that activity alive.
        final Context applicationContext = context.getApplicationContext();
        Call<ResponseBody> call = RetrofitManager.getLocalServiceClient().create(ApplicationInfoClient.class)
                .getApplicationInfo(AuthManager.getBase64Credentials(), "application/json");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // string() reads the whole body and can be called only once; the same text
                        // is both parsed and stored.
                        String json = response.body().string();
                        // Only a list that parses is stored.
                        if (new Gson().fromJson(json, ApplicationModel.class).getApplications() != null) {
                            SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, json, applicationContext);
                        }
                    } catch (IOException | RuntimeException e) {
                        // IOException comes from reading the body, and RuntimeException covers
                        // Gson's parse errors and a body that parses to null, so bad input is
                        // logged instead of crashing.
                        Log.e("ApplicationInfo", "Unreadable application list", e);
                    }
                } else {
                    // A status outside 200–299, or a success with no body, is only logged with its
                    // code.
                    Log.e("ApplicationInfo", "Application list call failed: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Network failures end here, with no retry.
                Log.e("ApplicationInfo", "Application list call failed", t);
            }
        });
    }
}
