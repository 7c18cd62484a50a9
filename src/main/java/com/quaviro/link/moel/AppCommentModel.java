package com.quaviro.link.moel;

import java.util.Date;

/**
 * A user's comment on an app's current version (market.getAppCurrentVersionCommentsByAppId):
 * who, the score (appLevel 0-5), the text and when. Times are epoch ms.
 */
public class AppCommentModel {

    protected String userId;
    protected String userName;
    protected int appLevel;
    protected String content;
    protected Long createdDate;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getAppLevel() {
        return appLevel;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatedDate() {
        return createdDate == null ? null : new Date(createdDate);
    }
}
