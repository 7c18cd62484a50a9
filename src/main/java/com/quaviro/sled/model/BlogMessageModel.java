/*
 * ActiveAndroid model of blog notices with per-user read state. The read state is one timestamp
 * per user kept in DictModel. A notice counts as unread when its time is later than that
 * timestamp, and the list queries return the newest first.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * A notice about the login user's blogs (a forward, comment or praise: actionType), kept in the
 * BlogMessage table. Notices newer than the time last marked read (setReadAll) are unread.
 */
@Table(name = "BlogMessage")
public class BlogMessageModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Key
    @Column(name = "msgId")
    protected String msgId;
    @Column(name = "fromId")
    protected String fromId;
    @Column(name = "fromName")
    protected String fromName;
    @Column(name = "text")
    protected String text;
    @Column(name = "actionType")
    protected int actionType;
    @Column(name = "time")
    protected long time;
    @Column(name = "blogId")
    protected String blogId;
    @Column(name = "blogThumb")
    protected String blogThumb;
    @Column(name = "blogBrief")
    protected String blogBrief;

    /**
     * One key per user, so read times of users sharing the device stay apart; user "u1" gets
     * "BlogMessageReadTime_u1".
     */
    protected static String readTimeKey(String userId) {
        return "BlogMessageReadTime_" + userId;
    }

    protected static long getReadTime(String userId) {
        String value = DictModel.getValue(readTimeKey(userId));
        // A missing or empty value gives 0, so every notice with a positive time counts as unread.
        // A stored value that isn't a number throws NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    /** Marks the notices up to time read. */
    public static void setReadAll(String userId, long time) {
        // The read time only moves forward. Passing an earlier time is ignored, so marking an
        // older batch can't make later-read notices unread again.
        if (time > getReadTime(userId)) {
            DictModel.setValue(readTimeKey(userId), String.valueOf(time));
        }
    }

    public static List<BlogMessageModel> getUnreadMessageList(String userId) {
        // The user id only picks the read time; the rows themselves are not filtered by user.
        // Results sort by time descending.
        return new Select().from(BlogMessageModel.class).where("time>?", getReadTime(userId)).orderBy("time desc").execute();
    }

    public static int getUnreadMessageCount(String userId) {
        // Uses the same condition as getUnreadMessageList, so the count equals that list's size.
        return new Select().from(BlogMessageModel.class).where("time>?", getReadTime(userId)).count();
    }

    /** All notices, newest first. */
    public static List<BlogMessageModel> getMessageList() {
        return new Select().from(BlogMessageModel.class).orderBy("time desc").execute();
    }

    public static void clear() {
        // Removes every notice but leaves each user's stored read time in place.
        new Delete().from(BlogMessageModel.class).execute();
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getBlogThumb() {
        return blogThumb;
    }

    public void setBlogThumb(String blogThumb) {
        this.blogThumb = blogThumb;
    }

    public String getBlogBrief() {
        return blogBrief;
    }

    public void setBlogBrief(String blogBrief) {
        this.blogBrief = blogBrief;
    }
}
