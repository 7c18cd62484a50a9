/*
 * Stand-in for the Sina Weibo SDK 3.x BaseResponse (com.sina.weibo.sdk.api.share), written from the app's calls in WeiboShareImpl: the outcome of a request, errCode 0 sent, 1 cancelled, 2 failed.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
