/*
 * ActiveAndroid table of (talkWithType, talkWithId) pairs: insert adds a pair only when isExists
 * finds none, delete removes it, and isExists answers whether a pair is listed. Example: calling
 * insert(1, "u1") twice leaves one row, and after delete(1, "u1"), isExists(1, "u1") is false.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * Marks a contact (user, group, ...) known to have no avatar on the server, so it is not requested
 * again.
 */
@Table(name = "EmptyAvatar")
public class DEmptyAvatarModel extends Model {
    @Column(name = "talkWithType")
    protected int talkWithType;
    @Column(name = "talkWithId")
    protected String talkWithId;

    /**
     * Both values must match; the same talkWithId under a different talkWithType is a separate
     * entry.
     */
    public static boolean isExists(int talkWithType, String talkWithId) {
        return new Select().from(DEmptyAvatarModel.class).where("talkWithType=? and talkWithId=?", talkWithType, talkWithId).count() > 0;
    }

    public static void insert(int talkWithType, String talkWithId) {
        if (!isExists(talkWithType, talkWithId)) {
            DEmptyAvatarModel model = new DEmptyAvatarModel();
            model.setTalkWithType(talkWithType);
            model.setTalkWithId(talkWithId);
            model.save();
        }
    }

    /**
     * Removes every row of the pair, so any duplicates are cleared too; deleting a pair that is
     * not listed does nothing.
     */
    public static void delete(int talkWithType, String talkWithId) {
        new Delete().from(DEmptyAvatarModel.class).where("talkWithType=? and talkWithId=?", talkWithType, talkWithId).execute();
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }
}
