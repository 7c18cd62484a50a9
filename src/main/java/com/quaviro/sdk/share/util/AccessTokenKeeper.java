/*
 * Keeps the Weibo access token in a private preferences file and rebuilds an Oauth2AccessToken
 * from it; only the token string is saved, so other parts of the original token object are not
 * restored.
 */
package com.quaviro.sdk.share.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权得到的token，下次分享时带上。
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "share_weibo_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread; a null token throws before anything
        // is written.
        pref.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).commit();
    }

    /**
     * 没有保存过token时返回null
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(KEY_ACCESS_TOKEN, null);
        if (token == null) {
            return null;
        }
        Bundle values = new Bundle();
        values.putString(KEY_ACCESS_TOKEN, token);
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
