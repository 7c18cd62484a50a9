/*
 * ActiveAndroid row of the Enterprise table for one enterprise, looked up and deleted by its code
 * eCode; rows are written through the inherited save. Every stored field is a String column, so no
 * value is parsed or validated here.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;

/**
 * An enterprise (company) as api/enterprise/info returns it, stored by its code eCode.
 */
@Table(name = "Enterprise")
public class DEnterpriseModel extends Model implements Serializable {
    /**
     * Version of the serialized form; Java serialization refuses a stream written with a different
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both lookup and delete filter on this column; its getter and setter are named getECode and
     * setECode.
     */
    @Key
    @Column(name = "eCode")
    protected String eCode;
    /**
     * Full name; shortName is a separate column and is not derived from it.
     */
    @Column(name = "name")
    protected String name;
    @Column(name = "shortName")
    protected String shortName;
    @Column(name = "introduction")
    protected String introduction;
    @Column(name = "ownerId")
    protected String ownerId;
    @Column(name = "ownerName")
    protected String ownerName;
    /**
     * Kept as one string even though the name is plural; no splitting or format is applied here,
     * and managersName is stored the same way.
     */
    @Column(name = "managersId")
    protected String managersId;
    @Column(name = "managersName")
    protected String managersName;
    @Column(name = "industry")
    protected String industry;
    /**
     * Scale kept as text, with no numeric parsing here.
     */
    @Column(name = "scale")
    protected String scale;
    @Column(name = "address")
    protected String address;
    @Column(name = "phone")
    protected String phone;
    @Column(name = "mail")
    protected String mail;
    @Column(name = "logo")
    protected String logo;
    @Column(name = "contactName")
    protected String contactName;
    /**
     * Stored as given; nothing here checks that it is a valid address.
     */
    @Column(name = "diskServiceUrl")
    protected String diskServiceUrl;
    protected boolean isChecked;

    public static DEnterpriseModel getEnterpriseByECode(String eCode) {
        // Binds eCode as a parameter; the result is the first matching row, or null when there is
        // none, so callers must check it before use.
        return new Select().from(DEnterpriseModel.class).where("eCode=?", eCode).executeSingle();
    }

    public static void delEnterpriseByECode(String eCode) {
        // Removes every row with that code; an unknown code deletes nothing and raises no error.
        new Delete().from(DEnterpriseModel.class).where("eCode=?", eCode).execute();
    }

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getManagersId() {
        return managersId;
    }

    public void setManagersId(String managersId) {
        this.managersId = managersId;
    }

    public String getManagersName() {
        return managersName;
    }

    public void setManagersName(String managersName) {
        this.managersName = managersName;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDiskServiceUrl() {
        return diskServiceUrl;
    }

    public void setDiskServiceUrl(String diskServiceUrl) {
        this.diskServiceUrl = diskServiceUrl;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
