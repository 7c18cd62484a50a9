/*
 * Stand-in for the Sina Weibo SDK 3.x MusicObject (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api;

public class MusicObject extends BaseMediaObject {
    public String dataUrl;
    public String dataHdUrl;
    public int duration;
    public String defaultText;
}
