/*
 * Holds a single copy-recipient address string with a getter and setter and nothing else.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A copy recipient of a mail.
 */
public class EmailCcModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
