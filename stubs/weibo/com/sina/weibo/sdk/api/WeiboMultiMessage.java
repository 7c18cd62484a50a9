/*
 * Stand-in for the Sina Weibo SDK 3.x WeiboMultiMessage (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl: a message with text, image and one media object, each optional.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
