/*
 * Stores organizations and builds the queries that browse them. getById and isExists look one row
 * up by orgId. getDefaultQuery and getChildOrganQuery return unexecuted Where queries for the
 * caller to run, and both sort ascending by orderNo. The instance counters count only direct
 * children: sub-organizations through parentId, and members through DUserOrgRelationModel rows
 * that carry this orgId.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.Date;

/**
 * An organization (department) stored in the `Organization` table, keyed by orgId; parentId links
 * it to the organization above, and top-level ones have none. isDeleted marks rows an incremental
 * sync removes.
 */
public class DOrganizationModel extends BaseModel implements Serializable {
    /**
     * Serialized instances can only be read back while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    protected String orgId;
    protected String name;
    protected String fullName;
    protected String keyword;
    /**
     * Both null and "" mean top-level, because getChildOrganQuery matches either value when asked
     * for the root.
     */
    protected String parentId;
    protected String code;
    protected String fullcode;
    protected String telephone;
    protected String email;
    /**
     * The ascending sort key for both list queries, where lower numbers come first.
     */
    protected int orderNo;
    protected String notes;
    protected boolean enableChat;
    protected Date lastUpdatedDate;

    protected boolean isDeleted;
    protected boolean isChecked;

    /**
     * querySingle gives the first matching row, or null when no organization has this id.
     */
    public static DOrganizationModel getById(String orgId) {
        return new Select().from(DOrganizationModel.class).where(DOrganizationModel_Table.orgId.eq(orgId)).querySingle();
    }

    public static boolean isExists(String orgId) {
        // Runs a COUNT instead of loading the row, so no model is built just to test existence.
        return new Select(Method.count()).from(DOrganizationModel.class).where(DOrganizationModel_Table.orgId.eq(orgId)).count() > 0;
    }

    /**
     * All organizations, or those whose name or search keyword contains the keyword, by orderNo.
     */
    public static Where<DOrganizationModel> getDefaultQuery(String keyword) {
        // An empty where() gives a query that matches every row, so the optional keyword filter
        // below can be added with and().
        Where<DOrganizationModel> query = new Select().from(DOrganizationModel.class).where();
        if (!TextUtils.isEmpty(keyword)) {
            // The keyword is wrapped in % so LIKE matches it anywhere: "sal" becomes "%sal%" and
            // matches "Sales Dept". A % or _ typed by the user keeps its LIKE meaning.
            String like = "%" + keyword + "%";
            // Grouping the two LIKEs in one clause ANDs them as a single unit (name OR keyword)
            // with the rest of the WHERE.
            query.and(ConditionGroup.clause().or(DOrganizationModel_Table.name.like(like))
                    .or(DOrganizationModel_Table.keyword.like(like)));
        }
        return query.orderBy(DOrganizationModel_Table.orderNo, true);
    }

    /**
     * The organizations directly below parentId, by orderNo; an empty parentId gives the top-level
     * ones. properties are the selected columns, all when null.
     */
    public static Where<DOrganizationModel> getChildOrganQuery(IProperty[] properties, String parentId) {
        // An empty property array selects all columns, the same as a plain Select().
        Where<DOrganizationModel> query = new Select(properties == null ? new IProperty[0] : properties)
                .from(DOrganizationModel.class).where();
        if (TextUtils.isEmpty(parentId)) {
            // A top-level organization may have parentId stored as NULL or as "", so both are
            // matched. An equality test alone would miss the NULL rows.
            query.and(ConditionGroup.clause().or(DOrganizationModel_Table.parentId.isNull())
                    .or(DOrganizationModel_Table.parentId.eq("")));
        } else {
            query.and(DOrganizationModel_Table.parentId.eq(parentId));
        }
        return query.orderBy(DOrganizationModel_Table.orderNo, true);
    }

    /** Organizations directly below this one. */
    public long getChildOrgCount() {
        // Counts one level only: for A > B > C, A's count includes B but not C.
        return new Select(Method.count()).from(DOrganizationModel.class)
                .where(DOrganizationModel_Table.parentId.eq(orgId)).count();
    }

    /** Users directly in this organization. */
    public long getChildUserCount() {
        // Counts relation rows, not distinct users, so a user linked to this organization twice
        // counts as two.
        return new Select(Method.count()).from(DUserOrgRelationModel.class)
                .where(DUserOrgRelationModel_Table.orgId.eq(orgId)).count();
    }

    public long getChildOrgAndUserCount() {
        // Runs two COUNT queries and adds them: 3 sub-organizations and 5 member rows give 8.
        return getChildOrgCount() + getChildUserCount();
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFullcode() {
        return fullcode;
    }

    public void setFullcode(String fullcode) {
        this.fullcode = fullcode;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isEnableChat() {
        return enableChat;
    }

    public void setEnableChat(boolean enableChat) {
        this.enableChat = enableChat;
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

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
