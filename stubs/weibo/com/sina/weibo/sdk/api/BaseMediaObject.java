/*
 * Stand-in for the Sina Weibo SDK 3.x BaseMediaObject (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl: the common fields of a shared object.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }
}
