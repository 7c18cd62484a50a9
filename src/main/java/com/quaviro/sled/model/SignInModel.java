package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A sign-in being made: the place and the note written for it.
 */
public class SignInModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String address;
    protected String description;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
