/*
 * Each call of createOkHttpClientBuilder gives a fresh builder that shares the singleton's
 * interceptor. The token is read from shared preferences on every request rather than held, so a
 * renewed token takes effect at once.
 */
package com.quaviro.sled.httpclient;

import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp clients of the app (Retrofit services, file storage). Like HttpRequestClient, every
 * request carries "Authorization: Bearer <access token>", and a 401 refreshes the token
 * (HttpRequestClient.updateToken) and sends the request once more with the new one.
 */
public class CMOkHttpClientFactory {

    protected static CMOkHttpClientFactory instance;

    public static synchronized CMOkHttpClientFactory getInstance() {
        if (instance == null) {
            instance = new CMOkHttpClientFactory();
        }
        return instance;
    }

    protected CMOkHttpClientFactory() {
    }

    public OkHttpClient.Builder createOkHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(authInterceptor);
    }

    protected static String getAccessToken() {
        try {
            // Any failure while reading the stored token yields null, which withToken treats as
            // having no token.
            return SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected static Request withToken(Request request) {
        String accessToken = getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            // Without a token the request goes out unchanged, keeping whatever headers it had.
            return request;
        }
        // header() replaces any Authorization header already on the request instead of adding a
        // second one.
        return request.newBuilder().header("Authorization", "Bearer " + accessToken).build();
    }

    protected final Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(withToken(request));
            if (response.code() == 401) {
                boolean updated = false;
                try {
                    // If renewal throws or returns false, the 401 response is returned to the
                    // caller as is.
                    updated = HttpRequestClient.updateToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (updated) {
                    // The first response's body is closed before proceeding again, so that its
                    // connection is released.
                    response.body().close();
                    // This is built from the untouched original request, so withToken applies the
                    // renewed token, and a second 401 is returned without another retry.
                    response = chain.proceed(withToken(request));
                }
            }
            return response;
        }
    };
}
