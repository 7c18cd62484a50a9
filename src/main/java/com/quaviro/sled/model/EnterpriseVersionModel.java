/*
 * Holds an edition's code, display name, avatar string and notes as plain strings with getters and
 * setters.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * An edition of the enterprise service (api/enterprise/getEptVersions).
 */
public class EnterpriseVersionModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * versionCode is a String, so comparing codes compares text: "10" sorts before "9" unless a
     * caller parses them as numbers.
     */
    protected String versionCode;
    protected String versionName;
    protected String avatar;
    protected String notes;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
