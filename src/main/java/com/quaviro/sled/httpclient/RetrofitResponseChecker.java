/*
 * Turns a Retrofit response outside the 2xx range into a thrown HttpException and lets successful
 * responses pass.
 */
package com.quaviro.sled.httpclient;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

public class RetrofitResponseChecker {

    public static void check(Response response) throws HttpException {
        if (!response.isSuccessful()) {
            throw new HttpException(response);
        }
    }
}
