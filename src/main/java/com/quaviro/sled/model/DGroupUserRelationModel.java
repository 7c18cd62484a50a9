/*
 * Represents one user's membership in a group, holding that user's role and display name, and
 * offers queries over memberships. querySingle looks up one membership by group and user.
 * getDefaultQuery builds a group's member list with the logged-in user, the owner and the admins
 * first, plus an optional filter on name.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.SharedPrefManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

public class DGroupUserRelationModel extends BaseModel {
    
    private String groupId;

    private String userId;

    /**
     * Role code: isOwner checks for 2 and isAdmin checks for 1, and any other value counts as
     * neither.
     */
    private int memberRole;

    private Date lastUpdatedDate;

    private String name;

    protected boolean isDeleted;

    public static DGroupUserRelationModel querySingle(String groupId, String userId){
        // Matches on both groupId and userId, and querySingle returns the first matching row, or
        // null when no row matches.
        return new Select().from(DGroupUserRelationModel.class).where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .and(DGroupUserRelationModel_Table.userId.eq(userId)).querySingle();
    }

    public static Where<DGroupUserRelationModel> getDefaultQuery(String groupId, String keyword){
        // The logged-in user's id comes from SharedPrefManager and is used only to put that user
        // first in the ordering.
        String loginUserId = SharedPrefManager.getInstance(BaseApplication.Instance).getLoginUserId();
        // Sorts the row whose userId equals the logged-in user first, then owners (memberRole 2),
        // then admins (memberRole 1), then everyone by name from A to Z. Each comparison gives 1
        // or 0, so desc puts the matching rows first.
        Where<DGroupUserRelationModel> query = new Select().from(DGroupUserRelationModel.class).where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .orderBy(OrderBy.fromString(String.format("userId='"+loginUserId+"' desc,memberRole=2 desc,memberRole=1 desc,name asc")));

        // A null or empty keyword adds no filter. Otherwise the keyword is wrapped in % wildcards
        // for a substring match on name, so "ann" becomes "%ann%" and matches "Joanne".
        if(!TextUtils.isEmpty(keyword)){
            keyword = "%" + keyword + "%";
            ConditionGroup searchConditionGroup = ConditionGroup.clause();
            searchConditionGroup.or(DGroupUserRelationModel_Table.name.like(keyword));
            query.and(searchConditionGroup);
        }
        return query;
    }

    public boolean isAdmin(){
        return memberRole == 1;
    }

    public boolean isOwner(){
        return memberRole == 2;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(int memberRole) {
        this.memberRole = memberRole;
    }
}
