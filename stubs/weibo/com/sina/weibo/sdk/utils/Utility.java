/*
 * Stand-in for the Sina Weibo SDK 3.x Utility (com.sina.weibo.sdk.utils), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
