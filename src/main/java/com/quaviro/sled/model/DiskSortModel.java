/*
 * Carries four display names (private, team, org and public) as a plain Serializable value. Unlike
 * the other models here, no table stands behind it.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

public class DiskSortModel implements Serializable {
    protected String private_name;
    protected String team_name;
    protected String org_name;
    protected String public_name;

    /**
     * Getters and setters use camel case while the fields keep snake case; for example,
     * getPrivateName reads private_name.
     */
    public String getPrivateName() {
        return private_name;
    }

    public void setPrivateName(String private_name) {
        this.private_name = private_name;
    }

    public String getTeamName() {
        return team_name;
    }

    public void setTeamName(String team_name) {
        this.team_name = team_name;
    }

    public String getOrgName() {
        return org_name;
    }

    public void setOrgName(String org_name) {
        this.org_name = org_name;
    }

    public String getPublicName() {
        return public_name;
    }

    public void setPublicName(String public_name) {
        this.public_name = public_name;
    }
}
