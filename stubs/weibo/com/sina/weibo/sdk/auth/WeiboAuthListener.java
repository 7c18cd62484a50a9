/*
 * Stand-in for the Sina Weibo SDK 3.x WeiboAuthListener (com.sina.weibo.sdk.auth), written from the app's calls in WeiboShareImpl: the receiver of an authorization result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
