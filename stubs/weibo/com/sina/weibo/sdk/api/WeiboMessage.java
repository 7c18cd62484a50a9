/*
 * Stand-in for the Sina Weibo SDK 3.x WeiboMessage (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl: a message with a single object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
