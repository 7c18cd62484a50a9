/*
 * Reads, searches and removes group rows through DBFlow, and answers membership questions by
 * querying the DGroupUserRelationModel rows that share a group's groupId. The static query
 * builders return an unexecuted Where for the caller to run. Each starts from its own filter, adds
 * the optional keyword match through addKeywordCondition and sorts by name ascending. Instance
 * methods rely on the groupId and ownerId already loaded, so a model built by hand needs groupId
 * set before they are called. toJSON turns the stored fields into a JSONObject.
 */
package com.quaviro.sled.model;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.SharedPrefManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group the login user can see, stored in the `Groups` table and keyed by groupId. Its members
 * are DGroupUserRelationModel rows. isDeleted marks groups an incremental sync removes.
 */
public class DGroupModel extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Local broadcast sent when one group changed; extra "groupId" names it.
     */
    public static final String GROUP_SINGLE_CHANGED = "com.quaviro.sled.action.GROUP_SINGLE_CHANGED";

    /** msgReceiveType of a group whose messages come without notification. */
    public static final int MSG_RECEIVE_TYPE_NO_DISTURBING = 1;

    /**
     * Key of the row; every instance query, and the delete of member rows, matches
     * DGroupUserRelationModel rows on this value.
     */
    protected String groupId;
    protected String name;
    protected String avatar;
    protected int type;
    protected boolean isPublic;
    /**
     * Compared with the user id in isAdmin, which grants admin rights to this id even when it has
     * no member row.
     */
    protected String ownerId;
    protected String notes;
    protected Date lastUpdatedDate;
    protected boolean isThirdGroup;
    protected int maxMemberCount;
    protected String eCode;
    protected boolean isForceReceive;
    protected int bulletinCount;
    protected int bulletinShowType;
    /**
     * Only MSG_RECEIVE_TYPE_NO_DISTURBING mutes the group; every other value, including the
     * default 0, counts as notified.
     */
    protected int msgReceiveType;
    /**
     * Matched with LIKE, together with name, by addKeywordCondition.
     */
    protected String keyword;
    protected String actionParams;

    /**
     * Neither isDeleted nor isChecked is written by toJSON.
     */
    protected boolean isDeleted;
    protected boolean isChecked;

    /**
     * Returns null when no group row has this id.
     */
    public static DGroupModel getById(String groupId) {
        return new Select().from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(groupId)).querySingle();
    }

    /**
     * Removes the group and its member rows.
     */
    public static void delete(String groupId) {
        // The group row goes first and the member rows second, in two separate statements. Both
        // run even when no group row matched, so member rows left under the id are removed as
        // well.
        new Delete().from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(groupId)).execute();
        new Delete().from(DGroupUserRelationModel.class).where(DGroupUserRelationModel_Table.groupId.eq(groupId)).execute();
    }

    /**
     * Counts instead of loading the row, so no model is built; true for one or more matching rows.
     */
    public static boolean isExists(String groupId) {
        return new Select(Method.count()).from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(groupId)).count() > 0;
    }

    /**
     * where() carries no condition yet, so addKeywordCondition can append with and(); true in
     * orderBy means ascending by name.
     */
    public static Where<DGroupModel> getDefaultQuery(String keyword) {
        Where<DGroupModel> query = new Select().from(DGroupModel.class).where();
        addKeywordCondition(query, keyword, null);
        return query.orderBy(DGroupModel_Table.name, true);
    }

    /**
     * Groups of one kind: third-party groups or the enterprise's own.
     */
    public static Where<DGroupModel> getDefaultQuery(String keyword, boolean isThirdGroup) {
        // The isThirdGroup filter is the first condition, so a keyword narrows it rather than
        // widening it. With isThirdGroup false and keyword "ops" the filter is isThirdGroup equal
        // to false AND (name LIKE '%ops%' OR keyword LIKE '%ops%').
        Where<DGroupModel> query = new Select().from(DGroupModel.class).where(DGroupModel_Table.isThirdGroup.eq(isThirdGroup));
        addKeywordCondition(query, keyword, null);
        return query.orderBy(DGroupModel_Table.name, true);
    }

    /**
     * Groups the login user is a member of: groups aliased groupAlias joined to their
     * `Rela_GroupUser` rows aliased relaAlias.
     */
    public static Where<DGroupModel> getMyGroupQuery(String keyword, NameAlias groupAlias, NameAlias relaAlias) {
        // The login user id is read when the query is built, not when it is run.
        String loginUserId = SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId();
        // Only the group columns are selected, qualified by groupAlias, so each joined row loads
        // as a plain DGroupModel. Both tables have a groupId column, which is why the join, the
        // filter and the ordering qualify their columns with the aliases. The inner join drops
        // groups that have no member row for the login user. A group with two member rows for that
        // user comes back twice.
        Where<DGroupModel> query = new Select(new Property<Object>(DGroupModel.class, "*").withTable(groupAlias))
                .from(DGroupModel.class).as(groupAlias.getAliasName())
                .innerJoin(DGroupUserRelationModel.class).as(relaAlias.getAliasName())
                .on(DGroupModel_Table.groupId.withTable(groupAlias).eq(DGroupUserRelationModel_Table.groupId.withTable(relaAlias)))
                .where(DGroupUserRelationModel_Table.userId.withTable(relaAlias).eq(loginUserId));
        // Passing groupAlias makes name and keyword refer to the group table inside the join.
        addKeywordCondition(query, keyword, groupAlias);
        return query.orderBy(DGroupModel_Table.name.withTable(groupAlias), true);
    }

    /**
     * Appends nothing for a null or empty keyword. Otherwise the keyword is wrapped in % on both
     * sides, so it matches anywhere in name or keyword; a % or _ typed in the keyword still acts
     * as a LIKE wildcard. alias is null for single-table queries, where unqualified columns are
     * unambiguous.
     */
    protected static void addKeywordCondition(Where<DGroupModel> query, String keyword, NameAlias alias) {
        if (!TextUtils.isEmpty(keyword)) {
            String like = "%" + keyword + "%";
            Property<String> keywordProperty = alias == null ? DGroupModel_Table.keyword : DGroupModel_Table.keyword.withTable(alias);
            Property<String> nameProperty = alias == null ? DGroupModel_Table.name : DGroupModel_Table.name.withTable(alias);
            // The two LIKE tests form one group, so the OR stays in parentheses and does not
            // loosen the conditions added before it.
            query.and(ConditionGroup.clause().or(nameProperty.like(like)).or(keywordProperty.like(like)));
        }
    }

    /**
     * Whether messages of the group come without notification; false for an unknown group.
     */
    public static boolean isNoDisturbing(String groupId) {
        // Loads the whole row just to read msgReceiveType.
        DGroupModel model = getById(groupId);
        return model != null && model.isNoDisturbing();
    }

    public static void sendGroupChangedBroadcast(String groupId) {
        // Carries only the groupId extra, not the group data, and writes nothing to the database.
        Intent intent = new Intent(GROUP_SINGLE_CHANGED);
        intent.putExtra("groupId", groupId);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    public boolean isNoDisturbing() {
        return msgReceiveType == MSG_RECEIVE_TYPE_NO_DISTURBING;
    }

    /**
     * Members in the order of DGroupUserRelationModel.getDefaultQuery.
     */
    public List<DGroupUserRelationModel> getUsers() {
        // Runs a new query on each call, so every call sees the member rows as they are at that
        // moment.
        return DGroupUserRelationModel.getDefaultQuery(groupId, null).queryList();
    }

    public long getMemberCount() {
        // Counts member rows in SQL without loading them into models.
        return new Select(Method.count()).from(DGroupUserRelationModel.class)
                .where(DGroupUserRelationModel_Table.groupId.eq(groupId)).count();
    }

    public boolean hasUser(String userId) {
        // True when a member row exists for this group and this user.
        return DGroupUserRelationModel.querySingle(groupId, userId) != null;
    }

    /**
     * The owner and the members with the admin role manage the group.
     */
    public boolean isAdmin(String userId) {
        // A null id answers false before any query runs.
        if (userId == null) {
            return false;
        }
        // A match with ownerId wins without a database lookup, so the owner still counts as admin
        // after removeUser deletes the owner's member row.
        if (userId.equals(ownerId)) {
            return true;
        }
        // Otherwise the member row decides: either its owner flag or its admin flag is enough, and
        // a missing row means false.
        DGroupUserRelationModel relation = DGroupUserRelationModel.querySingle(groupId, userId);
        return relation != null && (relation.isOwner() || relation.isAdmin());
    }

    public void removeUser(String userId) {
        // Deletes only the member row that matches both ids; the group row, ownerId included,
        // stays unchanged.
        new Delete().from(DGroupUserRelationModel.class).where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .and(DGroupUserRelationModel_Table.userId.eq(userId)).execute();
    }

    /**
     * The stored fields under their column names, the date as milliseconds.
     */
    public JSONObject toJSON() {
        // Keys whose value is null, such as unset notes or a null lastUpdatedDate, are left out,
        // because JSONObject.put with a null value removes the key. A lastUpdatedDate of 1000 ms
        // goes in as 1000.
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", groupId);
            json.put("name", name);
            json.put("avatar", avatar);
            json.put("type", type);
            json.put("isPublic", isPublic);
            json.put("ownerId", ownerId);
            json.put("notes", notes);
            json.put("lastUpdatedDate", lastUpdatedDate == null ? null : lastUpdatedDate.getTime());
            json.put("isThirdGroup", isThirdGroup);
            json.put("maxMemberCount", maxMemberCount);
            json.put("eCode", eCode);
            json.put("isForceReceive", isForceReceive);
            json.put("bulletinCount", bulletinCount);
            json.put("bulletinShowType", bulletinShowType);
            json.put("msgReceiveType", msgReceiveType);
            json.put("keyword", keyword);
            json.put("actionParams", actionParams);
        } catch (JSONException e) {
            // No key here is null and no value is a non-finite number, the cases in which put
            // throws, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isThirdGroup() {
        return isThirdGroup;
    }

    public void setThirdGroup(boolean isThirdGroup) {
        this.isThirdGroup = isThirdGroup;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public boolean isForceReceive() {
        return isForceReceive;
    }

    public void setForceReceive(boolean isForceReceive) {
        this.isForceReceive = isForceReceive;
    }

    public int getBulletinCount() {
        return bulletinCount;
    }

    public void setBulletinCount(int bulletinCount) {
        this.bulletinCount = bulletinCount;
    }

    public int getBulletinShowType() {
        return bulletinShowType;
    }

    public void setBulletinShowType(int bulletinShowType) {
        this.bulletinShowType = bulletinShowType;
    }

    public int getMsgReceiveType() {
        return msgReceiveType;
    }

    public void setMsgReceiveType(int msgReceiveType) {
        this.msgReceiveType = msgReceiveType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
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
