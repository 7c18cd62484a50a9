package com.quaviro.sled.httpclient;

import com.google.gson.extension.GsonFactory;

import okhttp3.OkHttpClient;

import retrofit2.BGRxJavaCallAdapterFactory;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services: JSON through the app's Gson, Observable<DataResult<..>> through
 * BGRxJavaCallAdapterFactory, requests through the app's OkHttp client (Bearer token).
 */
public class RetrofitRequestClient {

    protected static RetrofitRequestClient instance;

    protected OkHttpClient okHttpClient;

    public static synchronized RetrofitRequestClient getInstance() {
        if (instance == null) {
            instance = new RetrofitRequestClient();
        }
        return instance;
    }

    protected RetrofitRequestClient() {
        okHttpClient = CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder().build();
    }

    public <T> T createService(String baseUrl, Class<T> service) {
        return createRetrofitBuilder(baseUrl).client(okHttpClient).build().create(service);
    }

    /**
     * Retrofit needs a base URL ending in "/"; one is added when the setting has none.
     */
    public static Retrofit.Builder createRetrofitBuilder(String baseUrl) {
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(new BGRxJavaCallAdapterFactory());
    }
}
