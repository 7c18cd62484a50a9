/*
 * Stand-in for the Sina Weibo SDK 3.x SendMultiMessageToWeiboRequest (com.sina.weibo.sdk.api.share), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
