/*
 * Stand-in for the Sina Weibo SDK 3.x SendMessageToWeiboRequest (com.sina.weibo.sdk.api.share), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
