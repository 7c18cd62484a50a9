package com.quaviro.link.moel;

/**
 * A screenshot of an app's current version (market.getAppCurrentVersionImagesByAppId).
 */
public class AppCapturePictureModel {

    protected String bigImagePath;

    public String getBigImagePath() {
        return bigImagePath;
    }
}
