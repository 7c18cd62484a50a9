package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A contact of the phone address book.
 */
public class PhoneContactModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String mobile;
    protected String namePinYin;

    /**
     * Whether the name, its pinyin or the number contains the keyword (letters in any case).
     */
    public boolean match(String keyword) {
        String k = keyword.toLowerCase();
        return (name != null && name.toLowerCase().contains(k))
                || (namePinYin != null && namePinYin.toLowerCase().contains(k))
                || (mobile != null && mobile.contains(k));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }
}
