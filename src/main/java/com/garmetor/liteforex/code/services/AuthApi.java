/*
 * Declares Retrofit calls whose target is the full URL passed in, each answered as a raw String
 * body.
 */
package com.garmetor.liteforex.code.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

public interface AuthApi {
    /**
     * The lang argument is sent as the _lang query parameter; a null value makes Retrofit leave it
     * out.
     */
    @GET
    Call<String> getPage(@Url String url, @Query("_lang") String lang);

    @GET
    Call<String> getPageWithParams(@Url String url, @QueryMap Map<String, String> params, @Query("_lang") String lang);

    @FormUrlEncoded
    @POST
    Call<String> login(@Url String url, @Field("login") String login, @Field("password") String pass);
}
