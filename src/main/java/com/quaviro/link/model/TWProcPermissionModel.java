package com.quaviro.link.model;

/**
 * Permission of one form field in one activity: accessdeny, hidden, readonly (others leave the
 * field editable).
 */
public class TWProcPermissionModel {

    protected String actName;
    protected String name;
    protected String permission;

    public String getActName() {
        return actName;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }
}
