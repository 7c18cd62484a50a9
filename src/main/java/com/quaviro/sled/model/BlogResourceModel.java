/*
 * ActiveAndroid row of the BlogResource table for one attachment of a blog. The static getList and
 * clearResource read or delete every row of one blogId, so a blog's attachments are handled as a
 * set, and single rows are written through the inherited save. blogId and resourceOrder are both
 * marked @Key, and resourceOrder decides the order in which getList returns rows.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * A picture, video or file of a blog, stored by blogId and its position in the blog
 * (resourceOrder). resourceLocal is the local file while the resource is not uploaded yet.
 */
@Table(name = "BlogResource")
public class BlogResourceModel extends Model implements Serializable {
    /**
     * Version of the serialized form; Java serialization rejects a stream written with a different
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The blog this resource belongs to; getList and clearResource filter on this column alone.
     */
    @Key
    @Column(name = "blogId")
    protected String blogId;
    /**
     * Position within the blog; rows saved with orders 2, 0 and 1 come back from getList as 0, 1,
     * 2.
     */
    @Key
    @Column(name = "resourceOrder")
    protected int resourceOrder;
    @Column(name = "resourceType")
    protected int resourceType;
    @Column(name = "resourceUrl")
    protected String resourceUrl;
    @Column(name = "resourceThumb")
    protected String resourceThumb;
    @Column(name = "resourceLocal")
    protected String resourceLocal;
    @Column(name = "resourceDescription")
    protected String resourceDescription;
    /**
     * Size kept as text, not a number; it is neither parsed nor checked here.
     */
    @Column(name = "resourceSize")
    protected String resourceSize;
    @Column(name = "extraInfo")
    protected String extraInfo;
    @Column(name = "type")
    protected String type;
    @Column(name = "shareAble")
    protected boolean shareable;
    @Column(name = "isUploaded")
    protected boolean isUploaded;

    /**
     * Binds the id through the ? placeholder rather than pasting it into the SQL, returns only
     * that blog's rows, and sorts them by resourceOrder ascending.
     */
    public static List<BlogResourceModel> getList(String blogId) {
        return new Select().from(BlogResourceModel.class).where("blogId=?", blogId).orderBy("resourceOrder asc").execute();
    }

    /**
     * Deletes every row of the blog in one statement, whatever its order or upload state; rows of
     * other blogs are left untouched.
     */
    public static void clearResource(String blogId) {
        new Delete().from(BlogResourceModel.class).where("blogId=?", blogId).execute();
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public int getResourceOrder() {
        return resourceOrder;
    }

    public void setResourceOrder(int resourceOrder) {
        this.resourceOrder = resourceOrder;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getResourceThumb() {
        return resourceThumb;
    }

    public void setResourceThumb(String resourceThumb) {
        this.resourceThumb = resourceThumb;
    }

    public String getResourceLocal() {
        return resourceLocal;
    }

    public void setResourceLocal(String resourceLocal) {
        this.resourceLocal = resourceLocal;
    }

    public String getResourceDescription() {
        return resourceDescription;
    }

    public void setResourceDescription(String resourceDescription) {
        this.resourceDescription = resourceDescription;
    }

    public String getResourceSize() {
        return resourceSize;
    }

    public void setResourceSize(String resourceSize) {
        this.resourceSize = resourceSize;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }
}
