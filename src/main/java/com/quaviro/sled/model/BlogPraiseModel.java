/*
 * Plain serializable holder of a user's id and display name, built from a DUserModel by
 * loadfromUserModel or filled through the setters.
 */
package com.quaviro.sled.model;

import com.quaviro.sled.model.DUserModel;

import java.io.Serializable;

/**
 * A user who praised (or forwarded) a blog.
 */
public class BlogPraiseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String userId;
    protected String userName;

    /**
     * Copies only the user's id and name into a fresh model; the DUserModel itself is not kept,
     * and a null argument fails with a NullPointerException.
     */
    public static BlogPraiseModel loadfromUserModel(DUserModel userModel) {
        BlogPraiseModel model = new BlogPraiseModel();
        model.setUserId(userModel.getUserId());
        model.setUserName(userModel.getName());
        return model;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
