/*
 * Stand-in for the Sina Weibo SDK 3.x AuthInfo (com.sina.weibo.sdk.auth), written from the app's
 * calls in WeiboShareImpl. Weibo sign-in is not rebuilt, so the stand-in reads nothing from it.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
