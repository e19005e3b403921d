package com.common.network;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Services the app calls over the network. The speech service's address is read from the
 * "speech.api.url" system property and defaults to the service's own.
 */
public class API {
    public static final String WIT_AI_URL_PROPERTY = "speech.api.url";
    private static final String WIT_AI_URL = "https://api.wit.ai/";

    public static WitAIService getWitAIService() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(WIT_AI_URL_PROPERTY, WIT_AI_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WitAIService.class);
    }

    public interface WitAIService {
        /**
         * The audio's content type travels with the body; the API version pins the answer's form.
         */
        @POST("speech?v=20200513")
        Call<DefaultResponseBody> speechToText(@Body RequestBody audio, @Header("Authorization") String authorization);
    }
}
