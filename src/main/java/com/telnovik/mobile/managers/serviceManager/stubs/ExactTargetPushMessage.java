/*
 * Posts a push notification for a device after checking its registration status.
 * deviceRegistrationStatus asks the backend for the status, and when the status is success it
 * starts triggerWelcomePush. That requests an access token from the push service and uses it to
 * fetch one fixed message. It then parses the message's title, text and link into the public
 * fields, posts a system notification that opens ItemActivity, and raises a stored push counter.
 * The parsed fields are state shared between setMessageProperties and createMessage, so parsing
 * must come before posting. Every network step is an asynchronous Retrofit call started from the
 * previous call's callback.
 */
package com.telnovik.mobile.managers.serviceManager.stubs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telnovik.mobile.R;
import com.telnovik.mobile.TokenResponse;
import com.telnovik.mobile.helpers.APIConstants;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.serviceManager.RetrofitManager;
import com.telnovik.mobile.managers.serviceManager.ServiceGenerator;
import com.telnovik.mobile.managers.serviceManager.client.PushMessageClient;
import com.telnovik.mobile.managers.serviceManager.client.WelcomePushMessageClient;
import com.telnovik.mobile.ui.ItemActivity;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class ExactTargetPushMessage {
    /**
     * Notification text, from the alert key. This field and the next two are set by
     * setMessageProperties and read by createMessage.
     */
    public String triggerMessage;
    /**
     * Link from the openDirect key, handed to ItemActivity as the _od extra.
     */
    public String openDirectURL;
    /**
     * Notification title, from the name key.
     */
    public String messageTittle;
    /**
     * Builds the notification intent and reaches the notification service; its application context
     * is used for the push counter.
     */
    private Context context;
    public final static String COUNT = "MSG-COUNT";



    public ExactTargetPushMessage(Context context){
        this.context = context;
    }
    /**
     * Runs two chained requests. The token request posts the configured credentials. Only a reply
     * with a non-null parsed body leads on to the message fetch, whose service is created with
     * that access token. A failed token call, a non-2xx token reply or a failed message fetch ends
     * the chain with nothing posted.
     */
    public void triggerWelcomePush() {
        ServiceGenerator.createService(PushMessageClient.class)
                .getToken(APIConstants.ExactTargetApi.CLIENT_ID.getKey(),
                        APIConstants.ExactTargetApi.CLIENT_SECRET.getKey(),
                        APIConstants.ExactTargetApi.USERNAME.getKey(),
                        APIConstants.ExactTargetApi.PASSWORD.getKey()
                ).enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, retrofit2.Response<TokenResponse> response) {
                TokenResponse res = response.body();
                if (res != null) {
                    // A new service is created with the token for this request, separate from the
                    // one that fetched the token.
                    ServiceGenerator.createService(PushMessageClient.class, res.getAccess_token()).getMessage().enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                            // body() is null for non-2xx replies, which go to the error log below.
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                try  {
                                    String messageResponse = responseBody.string();
                                    // A message that does not parse is neither posted nor counted.
                                    if (setMessageProperties(messageResponse)) {
                                        // The counter is raised only after the notification has
                                        // been posted.
                                        createMessage();
                                        updatePushCount();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                Log.e("API Trigger Message", "Error in Api Trigger Message retrieve");
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Asks the backend for the registration status of the given subscriber and device, with a
     * fixed request source and OS. A status of success starts triggerWelcomePush, and any other
     * status is logged as an already registered device. Malformed JSON or a reply without a status
     * is logged, and a network failure is printed.
     */
    public void deviceRegistrationStatus(String userSubscriberId,
                                         String userDeviceId) {
        RetrofitManager.getLocalServiceClient().create(WelcomePushMessageClient.class).getInstalledDeviceStatus(
                "gowApp",
                "Android",
                userSubscriberId,
                userDeviceId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if (body != null) {
                    // Declared outside the try so that the parse-error log and the final log can
                    // show what was read; it stays null if reading fails.
                    String json = null;
                    try {
                        json = body.string();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // getString throws when status is missing, and the catch below handles
                            // that like malformed JSON. The comparison is case-sensitive, so a
                            // status of "Success" counts as not success.
                            if (jsonObject.getString("status").equals("success")) {
                                triggerWelcomePush();
                            } else {
                                Log.d("Device Status", "Device Already Registered");
                            }
                        } catch (Throwable t) {
                            Log.e("Trigger Message", "Could not parse malformed JSON: \"" + json + "\"");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not parsing worked; String.valueOf turns a null json into
                    // the text "null".
                    Log.e("Ecom Response", String.valueOf(json));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }


    /**
     * Expects the keys alert, openDirect and name, and returns whether all three were read. A
     * missing key stops parsing there, and the later fields keep their previous values.
     */
    public boolean setMessageProperties(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            triggerMessage = jsonObject.getString("alert");
            openDirectURL = jsonObject.getString("openDirect");
            messageTittle = jsonObject.getString("name");
            return true;
        } catch (Throwable t) {
            Log.e("Trigger Message", "Could not parse malformed JSON: \"" + message + "\"");
            return false;
        }
    }

    /**
     * Builds and posts the notification from the parsed fields. Notification ID 0 and request code
     * 0 are fixed, so a later message replaces the earlier notification. FLAG_UPDATE_CURRENT makes
     * the existing PendingIntent carry the new _od extra.
     */
    public void createMessage() {
        Intent resultIntent = new Intent(context, ItemActivity.class);
        resultIntent.putExtra("_od", openDirectURL);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        // setAutoCancel removes the notification when it is tapped, and DEFAULT_ALL enables the
        // default sound, vibration and lights.
        notification.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(messageTittle)
                .setContentText(triggerMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification.build());
    }

    /**
     * Returns sil_icon on Lollipop (API 21) and later and ic_launcher on earlier versions, so a
     * device on API 19 gets ic_launcher.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.sil_icon : R.drawable.ic_launcher;
    }

    /**
     * Reads the stored count, adds one and writes it back; for example, a stored 4 becomes 5.
     */
    public void updatePushCount() {
        int pushCount = SharedPreferenceManager.getIntValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT,context.getApplicationContext());
        pushCount = pushCount + 1;
        SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT, pushCount, context.getApplicationContext());
    }
}
