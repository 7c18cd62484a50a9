/*
 * ActiveAndroid table of (blogId, msgId) pairs. Callers check isExists before handling a pair and
 * call insert once it is handled.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * Records that a chat message announced a blog, so a blog/message pair is handled once.
 */
@Table(name = "BlogMessageRef")
public class BlogMessageRefModel extends Model {
    @Column(name = "blogId")
    protected String blogId;
    @Column(name = "msgId")
    protected String msgId;

    public static boolean isExists(String blogId, String msgId) {
        // Both ids must match the same row.
        return new Select().from(BlogMessageRefModel.class).where("blogId=? and msgId=?", blogId, msgId).count() > 0;
    }

    public static void insert(String blogId, String msgId) {
        BlogMessageRefModel model = new BlogMessageRefModel();
        model.setBlogId(blogId);
        model.setMsgId(msgId);
        // Saves without checking for an existing row, so inserting a pair twice stores two rows;
        // isExists is still just true.
        model.save();
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
