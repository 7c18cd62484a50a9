/*
 * Stand-in for the Sina Weibo SDK 3.x Oauth2AccessToken (com.sina.weibo.sdk.auth), written from the app's calls in WeiboShareImpl and AccessTokenKeeper: an access token read from an authorization result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String token;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null) {
            accessToken.token = values.getString("access_token");
        }
        return accessToken;
    }

    public String getToken() {
        return token;
    }
}
