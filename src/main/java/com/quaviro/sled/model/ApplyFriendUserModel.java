/*
 * DBFlow model of friend-request rows. Its static helpers run queries by targetUserId through the
 * generated ApplyFriendUserModel_Table columns: an existence check, the newest row, removal, and a
 * query of all rows newest first for list screens.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.Date;

/**
 * A friend request with another user, stored in `ApplyFriendUser` and keyed by targetUserId and
 * isReceiver: isReceiver is true for a request the login user received, false for the notice that
 * the other user accepted one.
 */
public class ApplyFriendUserModel extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    String targetUserId;
    boolean isReceiver;
    String targetUserName;
    String content;
    Date createdDate;

    /**
     * Counts rows for the user without looking at isReceiver, so a received request and an
     * acceptance notice both make this true.
     */
    public static boolean isExists(String targetUserId) {
        return new Select(Method.count()).from(ApplyFriendUserModel.class)
                .where(ApplyFriendUserModel_Table.targetUserId.eq(targetUserId)).count() > 0;
    }

    /** The latest request with the user, or null. */
    public static ApplyFriendUserModel get(String targetUserId) {
        // Sorts by createdDate descending (false) and takes the first row. isReceiver is ignored,
        // so the newer of the two kinds wins.
        return new Select().from(ApplyFriendUserModel.class)
                .where(ApplyFriendUserModel_Table.targetUserId.eq(targetUserId))
                .orderBy(ApplyFriendUserModel_Table.createdDate, false).querySingle();
    }

    public static void remove(String targetUserId) {
        // Deletes every row for the user, in both directions.
        new Delete().from(ApplyFriendUserModel.class)
                .where(ApplyFriendUserModel_Table.targetUserId.eq(targetUserId)).execute();
    }

    /** All requests, newest first. */
    public static Where<ApplyFriendUserModel> getDefaultQuery() {
        // where() with no conditions matches every row. The Where is returned unexecuted so
        // callers can run it or add to it.
        return new Select().from(ApplyFriendUserModel.class).where()
                .orderBy(ApplyFriendUserModel_Table.createdDate, false);
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public boolean isReceiver() {
        return isReceiver;
    }

    public void setReceiver(boolean isReceiver) {
        this.isReceiver = isReceiver;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
