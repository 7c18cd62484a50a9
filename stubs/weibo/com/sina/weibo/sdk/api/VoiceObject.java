/*
 * Stand-in for the Sina Weibo SDK 3.x VoiceObject (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api;

public class VoiceObject extends BaseMediaObject {
    public String dataUrl;
    public String dataHdUrl;
    public int duration;
    public String defaultText;
}
