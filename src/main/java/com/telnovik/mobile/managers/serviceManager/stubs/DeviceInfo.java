/*
 * Wraps the backend device endpoints in asynchronous calls that report through callback
 * interfaces. Each method builds a fresh Retrofit client and sends credentials from AuthManager
 * with a JSON Accept header. It handles the reply on the main thread, which is Retrofit's default
 * on Android. The two raw-body methods read an isSuccess flag from the JSON reply and call back
 * only in some outcomes. On HTTP errors, transport failures or unreadable bodies they print or log
 * and return without calling back. getHomeMessage instead uses a typed body and reports most
 * failures through onError.
 */
package com.telnovik.mobile.managers.serviceManager.stubs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telnovik.mobile.managers.AuthManager;
import com.telnovik.mobile.managers.DeviceManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.serviceManager.RetrofitManager;
import com.telnovik.mobile.managers.serviceManager.callbacks.GetHomeMessageCallback;
import com.telnovik.mobile.managers.serviceManager.callbacks.RetrieveSubscriberIdCallBack;
import com.telnovik.mobile.managers.serviceManager.callbacks.SaveDeviceInfoCallBack;
import com.telnovik.mobile.managers.serviceManager.client.DeviceInfoClient;
import com.telnovik.mobile.models.HomeMessage;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceInfo {

    /**
     * Reassigned by every method, so it holds only the client made by the latest call.
     */
    private DeviceInfoClient deviceInfoClient;


    /**
     * Looks up the subscriber ID for uniqueID. onRetrievalSuccess receives the ID when isSuccess
     * is true and null when it is false. A non-2xx status, a network failure, an unreadable body
     * or JSON without these keys produces no callback.
     */
    public void getSubscriberId(String uniqueID, final RetrieveSubscriberIdCallBack retrieveSubscriberIdCallBack) {
        deviceInfoClient = RetrofitManager.getLocalServiceClient().create(DeviceInfoClient.class);
        Call<ResponseBody> call = deviceInfoClient.getDeviceInfo(
                AuthManager.getBase64Credentials(),
                "application/json", uniqueID);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,@NonNull Response<ResponseBody> response) {

                if(response.isSuccessful()){
                    // Stays null if reading the body throws, which makes the parse step below
                    // skip.
                    String responseString = null;
                try {
                    responseString = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(responseString != null ) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // getBoolean throws JSONException when isSuccess is missing or not
                        // convertible to a boolean, which lands in the catch below without a
                        // callback.
                        if (jsonObject.getBoolean("isSuccess")) {
                            // Example: {"isSuccess":true,"subscriberId":"S1"} delivers "S1". The
                            // ID is read a second time for the log line, after the callback has
                            // already run.
                            retrieveSubscriberIdCallBack.onRetrievalSuccess(jsonObject.getString("subscriberId"));
                            Log.d("NEW SERVICE", "GET SUBSCRIBER_ID" + jsonObject.getString("subscriberId"));
                        } else {
                            // The interface has no error method, so a failed lookup is signalled
                            // by passing null to the success method.
                            retrieveSubscriberIdCallBack.onRetrievalSuccess(null);
                            Log.d("NEW SERVICE", "GET FAILED!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call,@NonNull Throwable t) {
                t.printStackTrace();
            }
        });

    }


    /**
     * Stores device details on the backend. onSavedSuccess runs only when the reply parses and
     * isSuccess is true. A false flag is only logged and other failures are printed, so in those
     * cases the caller is never notified.
     */
    public void saveDeviceInfo(String uniqueID,
                               String subscriberId,
                               String os,
                               String osVersion,
                               String apiLevel,
                               String vendor,
                               String deviceModel,
                               final SaveDeviceInfoCallBack saveDeviceInfoCallBack) {

        deviceInfoClient = RetrofitManager.getLocalServiceClient().create(DeviceInfoClient.class);
        Call<ResponseBody> call = deviceInfoClient.storeDviceInfo(
                AuthManager.getBase64Credentials(),
                "application/json",
                uniqueID,
                subscriberId,
                os,
                osVersion,
                apiLevel,
                vendor,
                deviceModel);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    String responseString = null;
                    try {
                        // string() reads the whole body and closes it, so the body can be consumed
                        // only once.
                        responseString = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(responseString != null ){
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if(jsonObject.getBoolean("isSuccess")) {
                                Log.d("NEW SERVICE", "POST SUCCESS!");
                                saveDeviceInfoCallBack.onSavedSuccess();
                            }else {
                                Log.d("NEW SERVICE", "POST FAILED!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });

    }

    /**
     * Fetches the home message for the device and subscriber IDs kept in shared preferences. It
     * also sends the OS and fixed version and build strings. Unlike the other two methods, it
     * reports failures through onError.
     */
    public void getHomeMessage(Context context, final GetHomeMessageCallback callback) {

        // Both IDs are sent as read, without checking whether they were ever stored.
        String deviceID = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.DEVICE_ID, context);
        String subscriberId = SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.SUBSCRIBER_ID, context);

        deviceInfoClient = RetrofitManager.getLocalServiceClient().create(DeviceInfoClient.class);

        // The app version and build number arguments are fixed strings in this call.
        Call<HomeMessage> call = deviceInfoClient.getHomeMessage(
                AuthManager.getBase64Credentials(),
                "application/json",
                deviceID,
                subscriberId,
                DeviceManager.getOS(),
                "2.25.0",
                "415");

        call.enqueue(new Callback<HomeMessage>() {
            @Override
            public void onResponse(@NonNull Call<HomeMessage> call, @NonNull retrofit2.Response<HomeMessage> response) {
                try {
                    // In erroneous case, the error message comes in response.errorBody()
                    if (response.isSuccessful()) {
                        HomeMessage body = response.body();
                        if (body != null) {
                            callback.onSuccess(body);
                        } else {
                            // A 2xx reply that has no body is reported as the error text Unknown.
                            callback.onError("Unknown");
                        }
                    } else {
                        // For non-2xx replies the error body text becomes the message. If the
                        // error body is null no callback runs, and an IOException while reading it
                        // is caught with no callback either.
                        ResponseBody responseBody = response.errorBody();
                        if (responseBody != null) {
                            callback.onError(responseBody.string());
                        }
                    }
                } catch (IOException e) {
                }
            }

            // Transport failures are reported with their message.
            @Override
            public void onFailure(@NonNull Call<HomeMessage> call, @NonNull Throwable t) {
                // Throwable.getMessage() can return null, so onError may receive null here.
                callback.onError(t.getMessage());
                }
        });
    }
}
