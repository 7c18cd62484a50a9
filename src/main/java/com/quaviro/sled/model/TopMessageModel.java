/*
 * Stores pinned messages per conversation in the TopMessage table and queries them by
 * conversation, message id or reference id. Deletion is a soft flag set by deleteWithRefId.
 * getCount, getList, getLast and getUnreadedList still include flagged rows; only the two
 * WithoutDeleted counts exclude them.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name = "TopMessage")
public class TopMessageModel extends Model implements Serializable {
    private static final long serialVersionUID = -303481469170869443L;
    @Key
    @Column(name="msgId")
    protected String msgId;
    @Column(name="refId")
    protected String refId;
    @Column(name="talkWithId")
    protected String talkWithId;
    @Column(name="title")
    protected String title;//消息标题
    /**
     * A default of 0 makes rows saved without a value count as unread.
     */
    @Column(defalut="0", name="isReaded")
    protected boolean isReaded;
    /**
     * A default of 0 makes rows count as not deleted until deleteWithRefId sets the flag.
     */
    @Column(defalut="0", name="isDeleted")
    protected boolean isDeleted;
    @Column(name = "createdDate")
    protected Date createdDate;

    /**
     * Newest by createdDate, including soft-deleted rows; null when the conversation has none.
     */
    public static TopMessageModel getLast(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=?", talkWithId)
                .orderBy("createdDate desc")
                .executeSingle();
    }

    /**
     * Counts every row, read or unread, deleted or not.
     */
    public static int getCount(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=?", talkWithId)
                .count();
    }

    /**
     * Excludes rows soft-deleted through deleteWithRefId.
     */
    public static int getCountWithoutDeleted(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=? and isDeleted=0", talkWithId)
                .count();
    }

    /**
     * Counts rows that are both unread and not deleted.
     */
    public static int getUnreadedCountWithoutDeleted(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=? and isDeleted=0 and isReaded=0", talkWithId)
                .count();
    }

    /**
     * All rows, including deleted ones, newest first.
     */
    public static List<TopMessageModel> getList(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=?", talkWithId)
                .orderBy("createdDate desc")
                .execute();
    }

    /**
     * Unread rows newest first; unlike getUnreadedCountWithoutDeleted, this list keeps deleted
     * rows.
     */
    public static List<TopMessageModel> getUnreadedList(String talkWithId) {
        return new Select().from(TopMessageModel.class)
                .where("talkWithId=? and isReaded=0", talkWithId)
                .orderBy("createdDate desc")
                .execute();
    }

    /**
     * First row with this msgId, or null.
     */
    public static TopMessageModel getByMsgId(String msgId) {

        return new Select().from(TopMessageModel.class)
                .where("msgId=?", msgId)
                .executeSingle();
    }

    /**
     * First row with this refId, or null; deleteWithRefId relies on it.
     */
    public static TopMessageModel getByRefId(String refId) {

        return new Select().from(TopMessageModel.class)
                .where("refId=?", refId)
                .executeSingle();
    }

    /**
     * Soft-deletes by setting the flag and saving rather than removing the row. If no row has the
     * refId, nothing happens.
     */
    public static void deleteWithRefId(String refId) {

        TopMessageModel tm = getByRefId(refId);
        if(tm != null) {

            tm.setDeleted(true);
            tm.save();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // getter/setter
    ///////////////////////////////////////////////////////////////////////////
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
