/*
 * Stand-in for the Sina Weibo SDK 3.x BaseRequest (com.sina.weibo.sdk.api.share), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
