package com.quaviro.link.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A project category of the microblog filter (api/blog/getProjectCategorys): its display name and
 * the entityName sent as the list filter. ALL stands for no category filter.
 */
public class BlogProjectCategoryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final BlogProjectCategoryModel ALL = new BlogProjectCategoryModel("全部", null);

    protected String name;
    protected String entityName;

    public BlogProjectCategoryModel() {
    }

    public BlogProjectCategoryModel(String name, String entityName) {
        this.name = name;
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Two categories are the same when their entityName is; so a copy that went through an intent
     * still matches the list's row.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlogProjectCategoryModel))
            return false;
        return TextUtils.equals(entityName, ((BlogProjectCategoryModel) o).entityName);
    }

    @Override
    public int hashCode() {
        return entityName == null ? 0 : entityName.hashCode();
    }

    /** A deserialized ALL is the ALL instance again, so identity checks against ALL keep working. */
    private Object readResolve() {
        return entityName == null ? ALL : this;
    }
}
