/*
 * Persists one ActiveAndroid row in table tbl_blog_security that ties a relation id, a blog id, an
 * account id and a user name together. Each value is a String column, and the getters and setters
 * read and write the fields directly with no checks, so any of them may be null.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The row's own numeric id comes from the ActiveAndroid Model base class, not from relationId.
 */
@Table(name = "tbl_blog_security")
public class BlogSecurityModel extends Model {

    @Column(name = "relationId")
    String relationId;
    @Column(name = "blogId")
    String blogId;
    @Column(name = "accountId")
    String accountId;
    @Column(name = "userName")
    String userName;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
