/*
 * Stores one system setting per code in the ActiveAndroid SystemConfig table and reads it back by
 * that code.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A setting of the system (odata/allconfigs), by its code.
 */
@Table(name = "SystemConfig")
public class SystemConfigModel extends Model {
    @Key
    @Column(name = "code")
    protected String code;
    @Column(name = "value")
    protected String value;

    /**
     * Gives null when no setting has this code, so callers must handle a missing setting before
     * reading its value.
     */
    public static SystemConfigModel getByCode(String code) {
        return new Select().from(SystemConfigModel.class).where("code=?", code).executeSingle();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
