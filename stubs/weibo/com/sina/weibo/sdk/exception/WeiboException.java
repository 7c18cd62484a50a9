/*
 * Stand-in for the Sina Weibo SDK 3.x WeiboException (com.sina.weibo.sdk.exception), written from
 * the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
