/*
 * Stores drafts as ActiveAndroid rows of the Draft table, one per draftId, each tied to a user and
 * tagged with an integer type, a title, its content as text and a date string. The class also
 * implements Serializable, so a draft can be passed whole through serialization.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * A saved microblog draft of a user; draftData holds the serialized post.
 */
@Table(name = "Draft")
public class DraftModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Key
    @Column(name = "draftId")
    protected String draftId;
    @Column(name = "userId")
    protected String userId;
    /**
     * A plain int that is 0 in a new instance; its values carry no meaning defined here.
     */
    @Column(name = "draftType")
    protected int draftType;
    @Column(name = "draftTitle")
    protected String draftTitle;
    @Column(name = "draftData")
    protected String draftData;
    /**
     * Kept as a String, so SQL sorting or comparing on this column goes by text, not by time.
     */
    @Column(name = "draftDate")
    protected String draftDate;

    public String getDraftId() {
        return draftId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDraftType() {
        return draftType;
    }

    public void setDraftType(int draftType) {
        this.draftType = draftType;
    }

    public String getDraftTitle() {
        return draftTitle;
    }

    public void setDraftTitle(String draftTitle) {
        this.draftTitle = draftTitle;
    }

    public String getDraftData() {
        return draftData;
    }

    public void setDraftData(String draftData) {
        this.draftData = draftData;
    }

    public String getDraftDate() {
        return draftDate;
    }

    public void setDraftDate(String draftDate) {
        this.draftDate = draftDate;
    }
}
