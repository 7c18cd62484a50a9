package com.quaviro.link.moel;

/**
 * A recommended app shown in the market's header (market.getAppRecommends): its banner image.
 */
public class AppHotModel {

    protected String appId;
    protected String imagePath;

    public String getAppId() {
        return appId;
    }

    public String getImagePath() {
        return imagePath;
    }
}
