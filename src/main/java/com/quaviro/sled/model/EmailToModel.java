package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A recipient of a mail to write: the address and the name shown for it.
 */
public class EmailToModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String address;
    protected String personal;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPersonal() {
        return personal;
    }

    public void setPersonal(String personal) {
        this.personal = personal;
    }
}
