/*
 * Stand-in for the Sina Weibo SDK 3.x IWeiboHandler (com.sina.weibo.sdk.api.share), written from the app's calls in WeiboShareImpl: the receiver of a request's outcome.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
