package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A team space of the new disk and what the login user may do in it.
 */
public class DiskTeamModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected boolean uploadFileAble;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUploadFileAble() {
        return uploadFileAble;
    }

    public void setUploadFileAble(boolean uploadFileAble) {
        this.uploadFileAble = uploadFileAble;
    }
}
