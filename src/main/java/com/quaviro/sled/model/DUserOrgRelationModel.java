/*
 * Holds one user-to-organization link row: relaId identifies the link, userId and orgId name its
 * two ends, lastUpdatedDate stamps it and isDeleted flags it as removed. The class only stores and
 * returns these values.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.Date;

/**
 * One membership of a user in an organization, stored in `UserOrgRelation` and keyed by relaId.
 */
public class DUserOrgRelationModel extends BaseModel implements Serializable {
    /**
     * Fixed at 1, so instances serialized earlier still deserialize as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    protected String relaId;
    protected String userId;
    protected String orgId;
    protected Date lastUpdatedDate;

    /**
     * Primitive, so a new instance starts as not deleted until setDeleted(true) is called.
     */
    protected boolean isDeleted;

    public String getRelaId() {
        return relaId;
    }

    public void setRelaId(String relaId) {
        this.relaId = relaId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
