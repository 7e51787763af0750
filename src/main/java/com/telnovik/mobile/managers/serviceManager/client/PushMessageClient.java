/*
 * Retrofit interface for a push messaging service. One call exchanges client and user credentials,
 * posted as a form, for an access token. The other fetches one fixed message and takes no
 * parameters. Both use absolute URLs, which Retrofit uses as given in place of the base URL.
 */
package com.telnovik.mobile.managers.serviceManager.client;

import com.telnovik.mobile.TokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface PushMessageClient {
    @FormUrlEncoded
    @POST("https://auth.exacttargetapis.com/v1/requestToken")
    Call<TokenResponse> getToken(@Field("clientId") String clientId,
                                 @Field("clientSecret") String clientSecret,
                                 @Field("username" ) String username,
                                 @Field("password") String password
                                 );

    @GET("https://www.exacttargetapis.com/push/v1/message/Mjg0ODoxMTQ6MA")
    Call<ResponseBody> getMessage();

}
