/*
 * Adds share details to the fields inherited from DiskModel: the share's id, name and href, a
 * separate link string, the server address in baseUrl, the password, who shared it and when. Every
 * added member is a plain field with a getter and setter, so no value is checked or derived here.
 */
package com.quaviro.sled.model;

import java.util.Date;

/**
 * A file shared on the new disk, with the link to it: the share (shareId, shareName, shareHref),
 * the address of the server that serves it (baseUrl) and the password it needs.
 */
public class DiskShareModel extends DiskModel {
    protected String shareId;
    protected String shareName;
    protected String shareHref;
    /**
     * link is kept apart from shareHref; the two are set and read independently, and nothing here
     * keeps them consistent.
     */
    protected String link;
    protected String baseUrl;
    protected String password;
    protected String sharedBy;
    /**
     * Stays null until set, so readers must allow for a share with no creation time.
     */
    protected Date createdTime;

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareHref() {
        return shareHref;
    }

    public void setShareHref(String shareHref) {
        this.shareHref = shareHref;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSharedBy() {
        return sharedBy;
    }

    public void setSharedBy(String sharedBy) {
        this.sharedBy = sharedBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
}
