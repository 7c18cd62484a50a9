/*
 * Stores contacts and builds the queries that find them. The single-row lookups (by id, mobile,
 * email, or enterprise plus id) return null when no row matches. The list queries return
 * unexecuted Where objects sorted by pinyin, and all three pass through addKeywordCondition, which
 * takes an optional table alias so the same filter works inside the organization join.
 * isIncludeOrganRecursive reads relation rows and then walks organization parents through
 * DOrganizationModel.getById. equals and hashCode go by userId, and custom serialization carries
 * extraData as a JSON string.
 */
package com.quaviro.sled.model;

import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.content.ContentProvider;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact (user) stored in the `User` table, keyed by userId. The stored columns are the ones
 * DUserModel_Adapter binds; orgName, eShortName and comment only come with the server's JSON, and
 * isDeleted marks rows an incremental sync removes.
 */
public class DUserModel extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String userId;
    protected String loginId;
    protected String orgId;
    protected String avatar;
    protected String name;
    protected String telephone;
    protected String mobile;
    protected String email;
    protected boolean isEnable;
    protected int orderNo;
    protected String keyword;
    /**
     * Extended fields. JSONObject is not Serializable, so writeObject and readObject carry this
     * field as its string form instead.
     */
    protected JSONObject extraData;
    protected Date lastUpdatedDate;
    protected String eCode;
    protected boolean isFriend;
    protected int secretLevel;
    protected String namePinYin;
    protected String eName;
    protected String postDescription;

    /**
     * orgName and eShortName are resolved through database lookups in their getters when the JSON
     * left them null.
     */
    protected String orgName;
    protected String eShortName;
    protected String comment;
    protected boolean isDeleted;
    protected boolean isChecked;

    public static DUserModel getUserById(String userId) {
        return new Select().from(DUserModel.class).where(DUserModel_Table.userId.eq(userId)).querySingle();
    }

    /** Whether the stored user with this id is a friend of the login user. */
    public static boolean isFriend(String userId) {
        // A missing user counts as not a friend rather than causing an error.
        DUserModel userModel = getUserById(userId);
        return userModel != null && userModel.isFriend();
    }

    public static boolean isExists(String userId) {
        return new Select(Method.count()).from(DUserModel.class).where(DUserModel_Table.userId.eq(userId)).count() > 0;
    }

    public static DUserModel getByMobile(String mobile) {
        // If several rows share a mobile number, querySingle returns one of them, and no ordering
        // here decides which.
        return new Select().from(DUserModel.class).where(DUserModel_Table.mobile.eq(mobile)).querySingle();
    }

    public static DUserModel getByEMail(String email) {
        return new Select().from(DUserModel.class).where(DUserModel_Table.email.eq(email)).querySingle();
    }

    /**
     * The user with this id in the enterprise whose code is eCode.
     */
    public static DUserModel getByCompany(String eCode, String userId) {
        return new Select().from(DUserModel.class).where(DUserModel_Table.eCode.eq(eCode))
                .and(DUserModel_Table.userId.eq(userId)).querySingle();
    }

    /**
     * All users, or those whose search keyword or name contains the keyword, in pinyin order.
     */
    public static Where<DUserModel> getDefaultQuery(String keyword) {
        Where<DUserModel> query = new Select().from(DUserModel.class).where();
        addKeywordCondition(query, keyword, null);
        return query.orderBy(DUserModel_Table.namePinYin, true);
    }

    /**
     * The login user's friends, optionally filtered like getDefaultQuery.
     */
    public static Where<DUserModel> getFriendQuery(String keyword) {
        // The friend filter is the base condition, and any keyword filter is ANDed to it.
        Where<DUserModel> query = new Select().from(DUserModel.class).where(DUserModel_Table.isFriend.eq(true));
        addKeywordCondition(query, keyword, null);
        return query.orderBy(DUserModel_Table.namePinYin, true);
    }

    /**
     * Members of one organization through the `UserOrgRelation` table: users aliased userAlias,
     * relations aliased relaAlias. properties are the selected columns, all user columns when null.
     * Ordered by orderNo, then pinyin.
     */
    public static Where<DUserModel> getUserQueryByOrgId(IProperty[] properties, NameAlias userAlias,
                                                        NameAlias relaAlias, String orgId, String keyword) {
        if (properties == null) {
            // "*" qualified with the user alias selects every user column and none from the
            // relation table, so rows still map onto DUserModel.
            properties = new IProperty[]{new Property<Object>(DUserModel.class, "*").withTable(userAlias)};
        }
        // An inner join on userId: a user appears only through a relation row with this orgId. A
        // user whose own orgId matches but who has no such row is left out.
        Where<DUserModel> query = new Select(properties).from(DUserModel.class).as(userAlias.getAliasName())
                .innerJoin(DUserOrgRelationModel.class).as(relaAlias.getAliasName())
                .on(DUserModel_Table.userId.withTable(userAlias).eq(DUserOrgRelationModel_Table.userId.withTable(relaAlias)))
                .where(DUserOrgRelationModel_Table.orgId.withTable(relaAlias).eq(orgId));
        // The alias is passed on so the keyword and name columns point at the aliased user table
        // in the join.
        addKeywordCondition(query, keyword, userAlias);
        // Users with the same orderNo are ordered by namePinYin.
        return query.orderBy(DUserModel_Table.orderNo.withTable(userAlias), true)
                .orderBy(DUserModel_Table.namePinYin.withTable(userAlias), true);
    }

    protected static void addKeywordCondition(Where<DUserModel> query, String keyword, NameAlias alias) {
        // A null or empty keyword leaves the query untouched, so every row of the base query
        // stays.
        if (!TextUtils.isEmpty(keyword)) {
            String like = "%" + keyword + "%";
            // Both columns are qualified only when an alias is given, matching how the caller
            // named the user table in its FROM.
            Property<String> keywordProperty = alias == null ? DUserModel_Table.keyword : DUserModel_Table.keyword.withTable(alias);
            Property<String> nameProperty = alias == null ? DUserModel_Table.name : DUserModel_Table.name.withTable(alias);
            // Keyword OR name is grouped into one clause so it ANDs as a unit with any earlier
            // condition, such as the friend filter.
            query.and(ConditionGroup.clause().or(keywordProperty.like(like)).or(nameProperty.like(like)));
        }
    }

    /**
     * The visible fields of the user entity (EntityFieldModel rows of entity "user").
     */
    public static List<EntityFieldModel> getExtendFields() {
        return EntityFieldModel.getByEntityName(EntityFieldModel.USER_ENTITY);
    }

    /**
     * Whether the user belongs to the organization orgId or to one below it, through the user's own
     * orgId or any of the user's organization relations.
     */
    public static boolean isIncludeOrganRecursive(DUserModel userModel, String orgId) {
        // A null user or an empty target id is never a member.
        if (userModel == null || TextUtils.isEmpty(orgId)) {
            return false;
        }
        List<String> userOrgIds = new ArrayList<>();
        // The user's own orgId is tried first, then every relation row. A repeated id is just
        // walked again, and the answer does not change.
        if (!TextUtils.isEmpty(userModel.getOrgId())) {
            userOrgIds.add(userModel.getOrgId());
        }
        List<DUserOrgRelationModel> relations = new Select().from(DUserOrgRelationModel.class)
                .where(DUserOrgRelationModel_Table.userId.eq(userModel.getUserId())).queryList();
        for (DUserOrgRelationModel relation : relations) {
            userOrgIds.add(relation.getOrgId());
        }
        // For each starting organization it follows parentId upward. For a user in C, where C's
        // parent is B and B's parent is A, asking for A checks C, then B, then A, and returns
        // true.
        for (String userOrgId : userOrgIds) {
            // Walks up the parent chain; the visited list stops a cycle in bad data.
            List<String> visited = new ArrayList<>();
            String currentId = userOrgId;
            while (!TextUtils.isEmpty(currentId) && !visited.contains(currentId)) {
                if (currentId.equals(orgId)) {
                    return true;
                }
                visited.add(currentId);
                DOrganizationModel organ = DOrganizationModel.getById(currentId);
                // A missing organization or an empty parent ends this chain, and the next starting
                // id is tried.
                currentId = organ == null ? null : organ.getParentId();
            }
        }
        return false;
    }

    /**
     * The URI that observers of this user watch; the same as ContentProvider.createDUri for the
     * user's id.
     */
    public Uri createContentProviderUri() {
        return ContentProvider.createDUri(DUserModel.class, userId);
    }

    /**
     * The user's fields and the extended fields (extraData) in one flat JSONObject; an extended
     * field overrides a field of the same name.
     */
    public JSONObject flatProperties() {
        // org.json's put with a null value removes the key, so null fields are absent from the
        // result rather than present as null.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("loginId", loginId);
            json.put("orgId", orgId);
            json.put("avatar", avatar);
            json.put("name", name);
            json.put("telephone", telephone);
            json.put("mobile", mobile);
            json.put("email", email);
            json.put("isEnable", isEnable);
            json.put("orderNo", orderNo);
            json.put("eCode", eCode);
            json.put("eName", eName);
            json.put("isFriend", isFriend);
            json.put("secretLevel", secretLevel);
            json.put("namePinYin", namePinYin);
            json.put("postDescription", postDescription);
            // keyword, lastUpdatedDate and the JSON-only fields are not copied; only the listed
            // columns and the extended keys appear.
            if (extraData != null) {
                Iterator<String> keys = extraData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, extraData.get(key));
                }
            }
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Users are equal by userId. A userId string also equals its user, so a list of users can
     * drop the ids of an id list (removeAll).
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DUserModel) {
            // A user whose userId is null equals no other user, not even one that also has a null
            // id.
            return userId != null && userId.equals(((DUserModel) o).userId);
        }
        return o instanceof String && o.equals(userId);
    }

    @Override
    public int hashCode() {
        // The hash comes from userId alone, consistent with equals between users, and 0 for a null
        // id.
        return userId == null ? 0 : userId.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // extraData is cleared so defaultWriteObject never meets the non-serializable JSONObject.
        // The finally block restores it even when writing fails, leaving the live object
        // unchanged.
        JSONObject extra = extraData;
        extraData = null;
        try {
            out.defaultWriteObject();
        } finally {
            extraData = extra;
        }
        // Written after the default fields; readObject must read them back in the same order.
        out.writeObject(extra == null ? null : extra.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            // A null string restores a null extraData, and malformed JSON becomes an
            // InvalidObjectException, so deserialization fails rather than losing data silently.
            extraData = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public JSONObject getExtraData() {
        return extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public int getSecretLevel() {
        return secretLevel;
    }

    public void setSecretLevel(int secretLevel) {
        this.secretLevel = secretLevel;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public String getEName() {
        return eName;
    }

    public void setEName(String eName) {
        this.eName = eName;
    }

    public String getPostDescription() {
        return postDescription;
    }

    public void setPostDescription(String postDescription) {
        this.postDescription = postDescription;
    }

    /** The name the server's JSON brought, else the name of the user's stored department. */
    public String getOrgName() {
        // Queries the database on every call, and only while orgName is null and orgId is set. If
        // no organization has that id, the result stays null.
        DOrganizationModel organ = orgName == null && orgId != null ? DOrganizationModel.getById(orgId) : null;
        return organ != null ? organ.getName() : orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /** The short name the server's JSON brought, else that of the user's stored enterprise. */
    public String getEShortName() {
        // Queries only while eShortName is null and eCode is set. An unknown enterprise code falls
        // back to the null field.
        DEnterpriseModel enterprise = eShortName == null && eCode != null ? DEnterpriseModel.getEnterpriseByECode(eCode) : null;
        return enterprise != null ? enterprise.getShortName() : eShortName;
    }

    public void setEShortName(String eShortName) {
        this.eShortName = eShortName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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
