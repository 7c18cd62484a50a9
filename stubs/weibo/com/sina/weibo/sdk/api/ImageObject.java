/*
 * Stand-in for the Sina Weibo SDK 3.x ImageObject (com.sina.weibo.sdk.api), written from the app's calls in WeiboShareImpl.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {
    public Bitmap image;

    public void setImageObject(Bitmap image) {
        this.image = image;
    }
}
