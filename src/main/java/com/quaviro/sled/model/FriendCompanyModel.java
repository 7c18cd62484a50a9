/*
 * Caches friend enterprises as ActiveAndroid rows of the Company table with a code and a name, and
 * looks one up by its code.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

/**
 * An enterprise that is a friend of the login user enterprise (getEnterpriseFriends).
 */
@Table(name = "Company")
public class FriendCompanyModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "friendEntCode")
    protected String friendEntCode;
    @Column(name = "friendEntName")
    protected String friendEntName;

    public static FriendCompanyModel getFriendCompanyModelByEcode(String eCode) {
        // Matches friendEntCode to eCode exactly; executeSingle returns null when no row has that
        // code, and returns one row otherwise.
        return new Select().from(FriendCompanyModel.class).where("friendEntCode=?", eCode).executeSingle();
    }

    public String getFriendEntCode() {
        return friendEntCode;
    }

    public void setFriendEntCode(String friendEntCode) {
        this.friendEntCode = friendEntCode;
    }

    public String getFriendEntName() {
        return friendEntName;
    }

    public void setFriendEntName(String friendEntName) {
        this.friendEntName = friendEntName;
    }
}
