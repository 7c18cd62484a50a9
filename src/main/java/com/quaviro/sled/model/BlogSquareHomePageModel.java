/*
 * Serializable holder for the data of a blog square home page: a list of project entries, a list
 * of topic entries (both of type BlogProjectTopicModel) and a list of blogs. It has no logic
 * beyond plain access, and setters swap in the caller's list object.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogSquareHomePageModel implements Serializable {

    /**
     * All three lists start empty rather than null, so readers can iterate without a null check
     * unless a setter has stored null.
     */
    public List<BlogProjectTopicModel> projectModel = new ArrayList<BlogProjectTopicModel>();
    public List<BlogProjectTopicModel> topicModel = new ArrayList<BlogProjectTopicModel>();
    public List<BlogModel> blogModel = new ArrayList<BlogModel>();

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
