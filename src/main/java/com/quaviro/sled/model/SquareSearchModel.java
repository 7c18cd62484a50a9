/*
 * Groups square search results into four lists: projects, topics, blogs and accounts. The public
 * fields start as empty lists, so they are non-null until a setter passes null.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SquareSearchModel implements Serializable{
    /**
     * Project and topic results share the element type but are kept in separate lists.
     */
    public List<BlogProjectTopicModel> projectModel = new ArrayList<>();
    public List<BlogProjectTopicModel> topicModel = new ArrayList<>();
    public List<BlogModel> blogModel = new ArrayList<>();
    /**
     * Serializing this object also serializes every element, so each element type must be
     * serializable.
     */
    public List<BlogAccountModel> accountModel = new ArrayList<>();

    public List<BlogAccountModel> getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(List<BlogAccountModel> accountModel) {
        this.accountModel = accountModel;
    }

    public List<BlogProjectTopicModel> getProjectModel() {
        return projectModel;
    }

    public void setProjectModel(List<BlogProjectTopicModel> projectModel) {
        this.projectModel = projectModel;
    }

    public List<BlogProjectTopicModel> getTopicModel() {
        return topicModel;
    }

    public void setTopicModel(List<BlogProjectTopicModel> topicModel) {
        this.topicModel = topicModel;
    }

    public List<BlogModel> getBlogModel() {
        return blogModel;
    }

    public void setBlogModel(List<BlogModel> blogModel) {
        this.blogModel = blogModel;
    }
}
