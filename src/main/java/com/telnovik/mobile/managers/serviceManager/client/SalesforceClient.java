/*
 * Retrofit interface for Salesforce. It makes a password-grant OAuth token request posted as form
 * fields, and a contact-creation call that sends a SubscribeRequest as the request body. Both use
 * absolute URLs, which override the base URL of whichever Retrofit instance creates the client.
 */
package com.telnovik.mobile.managers.serviceManager.client;

import com.telnovik.mobile.SubscribeRequest;
import com.telnovik.mobile.TokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SalesforceClient {
    @FormUrlEncoded
    @POST("https://login.salesforce.com/services/oauth2/token")
    Call<TokenResponse> getToken(@Field("grant_type") String grantType,
                                                       @Field("client_id") String clientId,
                                                       @Field("client_secret") String clientSecret,
                                                       @Field("username" ) String username,
                                                       @Field("password") String password
                                        );

    /**
     * The request object is serialized by the creating Retrofit instance's converter, and the
     * reply comes back as an unparsed raw body.
     */
    @POST("https://na17.salesforce.com/services/apexrest/restcreatecontact")
    Call<ResponseBody> subscribe(@Body SubscribeRequest subscribeRequest);
}
