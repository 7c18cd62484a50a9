/*
 * ActiveAndroid row of the ContactRecommend table that holds only a user id; it is written through
 * the inherited save and carries no other data.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A user the server recommends as a contact (getRecommendMarkedUsers).
 */
@Table(name = "ContactRecommend")
public class ContactRecommendModel extends Model {
    @Column(name = "userId")
    protected String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
