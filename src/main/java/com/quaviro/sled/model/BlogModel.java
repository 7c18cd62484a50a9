/*
 * ActiveAndroid model of a blog post. Only @Column fields are stored. save writes the blog row and
 * then each resource in resourceList, stamped with the blog id and its list index. getResourceList
 * loads the stored resources on first use and caches them. The linked blogs and the praise,
 * forward and comment lists live only in memory: the lists start empty and are created on first
 * read.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A microblog post, cached in the Blog table by blogId. A forward points at the blog it forwards
 * (baseBlogId / baseBlogModel); a comment at the blog it comments (srcBlogId). The resources are
 * stored as BlogResourceModel rows of the blog; praises, forwards and comments only come with the
 * server's JSON (empty lists until then).
 */
@Table(name = "Blog")
public class BlogModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Key
    @Column(name = "blogId")
    protected String blogId;
    @Column(name = "content")
    protected String content;
    @Column(name = "authorId")
    protected String authorId;
    @Column(name = "authorName")
    protected String authorName;
    @Column(name = "accountName")
    protected String accountName;
    @Column(name = "accountType")
    protected int accountType;
    @Column(name = "accountInstanceId")
    protected String accountInstanceId;
    @Column(name = "accountImage")
    protected String accountImage;
    @Column(name = "publishTime")
    protected long publishTime;
    @Column(name = "location")
    protected String location;
    /**
     * Stored on its own and not derived from praiseList; setPraiseList leaves it unchanged. The
     * same holds for commentedCount and transferedCount against their lists.
     */
    @Column(name = "praiseCount")
    protected int praiseCount;
    @Column(name = "commentedCount")
    protected int commentedCount;
    @Column(name = "transferedCount")
    protected int transferedCount;
    @Column(name = "isPrivate")
    protected int isPrivate;
    @Column(name = "privateType")
    protected int privateType;
    @Column(name = "privateFromName")
    protected String privateFromName;
    @Column(name = "privateGroup")
    protected String privateGroup;
    @Column(name = "privateDepartment")
    protected String privateDepartment;
    /**
     * Only the id is stored. setBaseBlogId does not touch baseBlogModel, so both must be set.
     */
    @Column(name = "baseBlogId")
    protected String baseBlogId;
    @Column(name = "srcBlogId")
    protected String srcBlogId;
    @Column(name = "isForward")
    protected int isForward;
    @Column(name = "blogFrom")
    protected String blogFrom;
    @Column(name = "blogFromType")
    protected int blogFromType;
    @Column(name = "blogFromDisplay")
    protected String blogFromDisplay;
    @Column(name = "tag")
    protected String tag;
    @Column(name = "praisedStr")
    protected String praisedStr;
    @Column(name = "forwardStr")
    protected String forwardStr;
    @Column(name = "isEssential")
    protected int isEssential;
    /**
     * Kept as a raw int, unlike isFavor, whose getter turns it into a boolean.
     */
    @Column(name = "isPraised")
    protected int isPraised;
    @Column(name = "isFavor")
    protected int isFavor;
    @Column(name = "projectName")
    protected String projectName;
    protected BlogModel baseBlogModel;
    protected BlogModel extraBlogModel;
    protected List<BlogPraiseModel> praiseList;
    protected List<BlogPraiseModel> forwardList;
    protected List<BlogCommentModel> commentList;

    /**
     * Null means not loaded yet; getResourceList fills it, and save skips resources while it is
     * null.
     */
    protected List<BlogResourceModel> resourceList;

    /**
     * Also stores the resources of the blog, in list order.
     */
    @Override
    public void save() {
        // The blog row is saved first, then each resource. If resourceList is null, stored
        // resources are left untouched. Stored rows for resources no longer in the list are not
        // removed here.
        super.save();
        if (resourceList != null) {
            for (int i = 0; i < resourceList.size(); i++) {
                BlogResourceModel resource = resourceList.get(i);
                // Each save stamps the resource with the blog's current id and its index as order;
                // three resources get orders 0, 1 and 2.
                resource.setBlogId(blogId);
                resource.setResourceOrder(i);
                resource.save();
            }
        }
    }

    /**
     * The resources set on the blog, else the stored ones; never null.
     */
    public List<BlogResourceModel> getResourceList() {
        if (resourceList == null) {
            // An empty blogId gives a fresh empty list without a query. The result is cached, so
            // rows stored later are seen only after setResourceList(null).
            resourceList = TextUtils.isEmpty(blogId) ? new ArrayList<BlogResourceModel>() : BlogResourceModel.getList(blogId);
        }
        return resourceList;
    }

    /**
     * Replaces the cached list that save will write. Null makes the next getResourceList reload
     * from the table.
     */
    public void setResourceList(List<BlogResourceModel> resourceList) {
        this.resourceList = resourceList;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountInstanceId() {
        return accountInstanceId;
    }

    public void setAccountInstanceId(String accountInstanceId) {
        this.accountInstanceId = accountInstanceId;
    }

    public String getAccountImage() {
        return accountImage;
    }

    public void setAccountImage(String accountImage) {
        this.accountImage = accountImage;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getCommentedCount() {
        return commentedCount;
    }

    public void setCommentedCount(int commentedCount) {
        this.commentedCount = commentedCount;
    }

    public int getTransferedCount() {
        return transferedCount;
    }

    public void setTransferedCount(int transferedCount) {
        this.transferedCount = transferedCount;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getPrivateType() {
        return privateType;
    }

    public void setPrivateType(int privateType) {
        this.privateType = privateType;
    }

    public String getPrivateFromName() {
        return privateFromName;
    }

    public void setPrivateFromName(String privateFromName) {
        this.privateFromName = privateFromName;
    }

    public String getPrivateGroup() {
        return privateGroup;
    }

    public void setPrivateGroup(String privateGroup) {
        this.privateGroup = privateGroup;
    }

    public String getPrivateDepartment() {
        return privateDepartment;
    }

    public void setPrivateDepartment(String privateDepartment) {
        this.privateDepartment = privateDepartment;
    }

    public String getBaseBlogId() {
        return baseBlogId;
    }

    public void setBaseBlogId(String baseBlogId) {
        this.baseBlogId = baseBlogId;
    }

    public String getSrcBlogId() {
        return srcBlogId;
    }

    public void setSrcBlogId(String srcBlogId) {
        this.srcBlogId = srcBlogId;
    }

    public int getIsForward() {
        return isForward;
    }

    public void setIsForward(int isForward) {
        this.isForward = isForward;
    }

    public String getBlogFrom() {
        return blogFrom;
    }

    public void setBlogFrom(String blogFrom) {
        this.blogFrom = blogFrom;
    }

    public int getBlogFromType() {
        return blogFromType;
    }

    public void setBlogFromType(int blogFromType) {
        this.blogFromType = blogFromType;
    }

    public String getBlogFromDisplay() {
        return blogFromDisplay;
    }

    public void setBlogFromDisplay(String blogFromDisplay) {
        this.blogFromDisplay = blogFromDisplay;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPraisedStr() {
        return praisedStr;
    }

    public void setPraisedStr(String praisedStr) {
        this.praisedStr = praisedStr;
    }

    public String getForwardStr() {
        return forwardStr;
    }

    public void setForwardStr(String forwardStr) {
        this.forwardStr = forwardStr;
    }

    public int getIsEssential() {
        return isEssential;
    }

    public void setIsEssential(int isEssential) {
        this.isEssential = isEssential;
    }

    public int getIsPraised() {
        return isPraised;
    }

    public void setIsPraised(int isPraised) {
        this.isPraised = isPraised;
    }

    /** Whether the login user keeps the blog among the favorites (isFavor is 1). */
    public boolean getIsFavor() {
        // Any value other than 1, such as 0 or 2, reads as false.
        return isFavor == 1;
    }

    public void setIsFavor(int isFavor) {
        this.isFavor = isFavor;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public BlogModel getBaseBlogModel() {
        return baseBlogModel;
    }

    public void setBaseBlogModel(BlogModel baseBlogModel) {
        this.baseBlogModel = baseBlogModel;
    }

    public BlogModel getExtraBlogModel() {
        return extraBlogModel;
    }

    public void setExtraBlogModel(BlogModel extraBlogModel) {
        this.extraBlogModel = extraBlogModel;
    }

    public List<BlogPraiseModel> getPraiseList() {
        // The new list is kept, so items a caller adds to it are still there on the next call. The
        // forward and comment lists below behave the same way.
        if (praiseList == null) praiseList = new ArrayList<BlogPraiseModel>();
        return praiseList;
    }

    public void setPraiseList(List<BlogPraiseModel> praiseList) {
        this.praiseList = praiseList;
    }

    public List<BlogPraiseModel> getForwardList() {
        if (forwardList == null) forwardList = new ArrayList<BlogPraiseModel>();
        return forwardList;
    }

    public void setForwardList(List<BlogPraiseModel> forwardList) {
        this.forwardList = forwardList;
    }

    public List<BlogCommentModel> getCommentList() {
        if (commentList == null) commentList = new ArrayList<BlogCommentModel>();
        return commentList;
    }

    public void setCommentList(List<BlogCommentModel> commentList) {
        this.commentList = commentList;
    }
}
