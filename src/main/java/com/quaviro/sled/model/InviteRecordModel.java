/*
 * Holds one invitation record: its id, an eName, an avatar, an inviteEcode and the time of the
 * invitation, each with a getter and setter.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An invitation to join an enterprise (getContextInviteRecords).
 */
public class InviteRecordModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String eName;
    protected String avatar;
    protected String inviteEcode;
    /**
     * A Date that stays null until set, so a record may have no invite time.
     */
    protected Date inviteTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The accessors keep the field's lower-case e, as geteName and seteName, rather than getEName.
     */
    public String geteName() {
        return eName;
    }

    public void seteName(String eName) {
        this.eName = eName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getInviteEcode() {
        return inviteEcode;
    }

    public void setInviteEcode(String inviteEcode) {
        this.inviteEcode = inviteEcode;
    }

    public Date getInviteTime() {
        return inviteTime;
    }

    public void setInviteTime(Date inviteTime) {
        this.inviteTime = inviteTime;
    }
}
