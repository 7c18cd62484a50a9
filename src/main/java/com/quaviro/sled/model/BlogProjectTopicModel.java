/*
 * Serializable data holder for one topic. Every field is a String except blogAccount, which is an
 * ArrayList of account id strings, so the whole object can go through Java serialization. No field
 * is checked or converted here, and counts and times stay as text that callers must parse.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A microblog project or topic; blogAccount lists the account ids taking part.
 */
public class BlogProjectTopicModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String topicId;
    protected String title;
    protected String topicDescription;
    /**
     * Start time kept as a string with no format enforced here; lastUpdateTime is stored the same
     * way.
     */
    protected String topicStartTime;
    /**
     * A count kept as text; it is not parsed here, so a non-numeric or null value only fails where
     * a caller converts it.
     */
    protected String totalCount;
    protected String lastUpdateTime;
    protected String topicType;
    protected String typeId;
    protected String authorId;
    protected String accountInstanceId;
    protected String accountType;
    /**
     * Null until setBlogAccount is called; there is no default empty list.
     */
    protected ArrayList<String> blogAccount;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopicDescription() {
        return topicDescription;
    }

    public void setTopicDescription(String topicDescription) {
        this.topicDescription = topicDescription;
    }

    public String getTopicStartTime() {
        return topicStartTime;
    }

    public void setTopicStartTime(String topicStartTime) {
        this.topicStartTime = topicStartTime;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAccountInstanceId() {
        return accountInstanceId;
    }

    public void setAccountInstanceId(String accountInstanceId) {
        this.accountInstanceId = accountInstanceId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing ids through the result
     * changes this model.
     */
    public ArrayList<String> getBlogAccount() {
        return blogAccount;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list show up
     * here too.
     */
    public void setBlogAccount(ArrayList<String> blogAccount) {
        this.blogAccount = blogAccount;
    }
}
