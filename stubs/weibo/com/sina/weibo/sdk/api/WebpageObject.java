/*
 * Stand-in for the Sina Weibo SDK 3.x WebpageObject (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
