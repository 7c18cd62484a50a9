/*
 * Holds a serializable service category: id, name, icon, remarks and service count. The accessor
 * names differ from the fields they use: the account category id maps to id, the memo to remarks,
 * and the count to serviceCount.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

public class ServiceCategoryModel implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Read and written through the account-category-id accessors.
     */
    protected String id;

    protected String name;

    protected String icon;

    protected String remarks;

    /**
     * Read and written through getCount and setCount.
     */
    protected int serviceCount;

    public ServiceCategoryModel()
    {

    }

    public String getAccountCategoryId() {
        return id;
    }

    public void setAccountCategoryId(String appCategoryId) {
        this.id = appCategoryId;
    }

    public String getCategoryName() {
        return name;
    }

    public void setCategoryName(String categoryName) {
        this.name = categoryName;
    }

    public String getCategoryIcon() {
        return icon;
    }

    public void setCategoryIcon(String categoryIcon) {
        this.icon = categoryIcon;
    }


    public String getMemo() {
        return remarks;
    }

    public void setMemo(String memo) {
        this.remarks = memo;
    }

    public int getCount() {
        return serviceCount;
    }

    public void setCount(int count) {
        this.serviceCount = count;
    }
}
