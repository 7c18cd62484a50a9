/*
 * Carries the microblog filter as a plain serializable bean. Each setter stores its value as
 * given, without checks, so null marks that part as unset.
 */
package com.quaviro.link.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The microblog list filter: keyword, time range and project category; unset parts don't filter.
 */
public class BlogFilterModel implements Serializable {

    /**
     * Fixed, so a filter serialized into an intent or saved state can be read back.
     */
    private static final long serialVersionUID = 1L;

    protected String keyword;
    protected Date startTime;
    protected Date endTime;
    /**
     * May hold BlogProjectCategoryModel.ALL; its readResolve returns the ALL instance after
     * deserialization, so identity checks against ALL still hold.
     */
    protected BlogProjectCategoryModel projectCategoryModel;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public BlogProjectCategoryModel getProjectCategoryModel() {
        return projectCategoryModel;
    }

    public void setProjectCategoryModel(BlogProjectCategoryModel projectCategoryModel) {
        this.projectCategoryModel = projectCategoryModel;
    }
}
