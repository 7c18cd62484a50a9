/*
 * Collects everything needed to compose or edit one blog post: the text, picture and file
 * attachments, resources, topics, mentions, location, the source or base post for forwards, and
 * visibility settings. The account setter also copies the account's instance id and type into
 * separate fields, so they can be read without the model. Setting the privacy type also recomputes
 * the isPrivate flag. The picture and file lists are plain string lists, and the file list refuses
 * duplicates.
 */
package com.quaviro.link.model;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.BlogSecurityModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TweetInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Visibility scopes stored in privateType. Only PRIVATE_TYPE_PUBLIC counts as not private when
	 * setPrivateType derives isPrivate.
	 */
	public static final int PRIVATE_TYPE_GROUP = 0;
	public static final int PRIVATE_TYPE_DEPARTMENT = 1;
	public static final int PRIVATE_TYPE_PRIVATE = 2;
	public static final int PRIVATE_TYPE_PROJECT = 3;
	public static final int PRIVATE_TYPE_PUBLIC = 4;
	public static final int PRIVATE_TYPE_ALL = 5;
	public static final int PRIVATE_TYPE_BROWSE = 6;
	private String blogId;
	private String srcBlogId;
	private String baseBlogId;
	private String accountInstanceId;
	private String location;
	private String content;
	private String blogFrom;
	private String blogFromDisplay;
	private String privateGroup;
	private String privateGroupName;
	private String privateDepartment;
	private String privateDepartmentName;
	private int accountType;
	/**
	 * Int flags read through is-prefixed getters that return int rather than boolean, so callers
	 * compare them against numbers such as the TRUE and FALSE constants.
	 */
	private int isForward = 0;
	private int isComment = 0;
	private int isPrivate = 0;
	private String replyCommentBlogId;
	/**
	 * Defaults to public, and isPrivate starts at 0 to match. Assigning either field directly does
	 * not update the other.
	 */
	private int privateType = PRIVATE_TYPE_PUBLIC;
	private int blogFromType = 0;
	private List<BlogSecurityModel> security;
	private List<BlogResourceModel> resource;
	private List<String> publicTopic;
	private List<String> atAccountName;
	private List<String> atAccountIds;
	private BlogModel blogModel;
	private BlogModel srcBlog;
	private BlogAccountModel accountModel;
	private BlogProjectTopicModel projectModel;
	public static final int MAX_FILE = 5;
	public static final int MAX_LINK = 1;
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int FROM_TYPE_SYSTEM = 0;
	public static final int FROM_TYPE_OTHER = 1;
	public int editType = 2;
	/**
	 * Both lists start empty and are never null after construction unless setTweetPics is given
	 * null.
	 */
	private ArrayList<String> tweetPics = new ArrayList<String>();
	private ArrayList<String> tweetFileLink = new ArrayList<String>();
	
	public BlogModel getBlogModel() {
		return blogModel;
	}
	public void setBlogModel(BlogModel blogModel) {
		this.blogModel = blogModel;
	}
	public String getBlogId() {
		return blogId;
	}
	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}
	public BlogAccountModel getAccountModel() {
		return accountModel;
	}
	/**
	 * Copies the instance id and type out of the model before storing it. A null model leaves the
	 * previously copied id and type in place and only clears accountModel.
	 */
	public void setAccountModel(BlogAccountModel accountModel) {
		if(accountModel != null){
			accountInstanceId = accountModel.getAccountInstanceId();
			accountType = accountModel.getAccountType();
		}
		this.accountModel = accountModel;
	}
	/**
	 * Starts resource as an empty list and content as an empty string. Security, topics and
	 * mention lists stay null until set.
	 */
	public TweetInfo(){
		this.resource = new ArrayList<BlogResourceModel>();
		this.content = "";
	}
	public void clearTweetPics(){
		tweetPics.clear();
	}
	/**
	 * Stores the caller's list itself, so later add, remove or clear calls here change that same
	 * list, and vice versa.
	 */
	public void setTweetPics(ArrayList<String> tweetPics){
		this.tweetPics = tweetPics;
	}
	public ArrayList<String> getTweetPics(){
		return this.tweetPics;
	}
	public void addTweetPic(String item){
		this.tweetPics.add(item);
	}
	/**
	 * Stops after the first match, and ArrayList.remove(Object) removes only the first equal
	 * element, so a picture added twice needs two calls to disappear entirely.
	 */
	public void removeTweetPic(String item){
		for(int i=0;i<tweetPics.size();i++){
			if(tweetPics.get(i).equals(item)){
				tweetPics.remove(item);
				return;
			}
		}
	}
	public ArrayList<String> getTweetFiles(){
		return this.tweetFileLink;
	}
	/**
	 * Scans for an equal entry first and returns without adding if one exists, so the file list
	 * holds each link string at most once.
	 */
	public void addTweetFile(String item){
		for(int i=0;i<tweetFileLink.size();i++){
			if(tweetFileLink.get(i).equals(item)){
				return;
			}
		}
		this.tweetFileLink.add(item);
	}
	public String getAccountInstanceId(){
		return this.accountInstanceId;
	}
	public void setAccountInstanceId(String accountInstanceId){
		this.accountInstanceId = accountInstanceId;
	}
	public int getAccountType(){
		return this.accountType;
	}
	public void setAccountType(int accountType){
		this.accountType = accountType;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSrcBlogId(){
		return srcBlogId;
	}
	public void setSrcBlogId(String id){
		srcBlogId = id;
	}
	public String getBaseBlogId() {
		return baseBlogId;
	}
	public void setBaseBlogId(String baseBlogId) {
		this.baseBlogId = baseBlogId;
	}
	public int isForward(){
		return this.isForward;
	}
	public void setForward(int isForward){
		this.isForward = isForward;
	}
	public int isComment(){
		return this.isComment;
	}
	public void setComment(int isComment){
		this.isComment = isComment;
	}
	public int isPrivate(){
		return this.isPrivate;
	}
	public void setPrivate(int isPrivate){
		this.isPrivate = isPrivate;
	}
	public int getPrivateType() {
		return privateType;
	}
	/**
	 * Stores the scope and recomputes isPrivate. For example,
	 * setPrivateType(PRIVATE_TYPE_DEPARTMENT) gives 1, while setPrivateType(PRIVATE_TYPE_PUBLIC)
	 * falls through the switch and gives 0.
	 */
	public void setPrivateType(int privateType) {
		this.privateType = privateType;
		// Any value other than PRIVATE_TYPE_PUBLIC, including numbers outside the declared
		// constants, is treated as private.
		isPrivate = 1;
		switch(privateType){
		case PRIVATE_TYPE_PUBLIC:
			isPrivate = 0;
		}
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

	public String getBlogFrom() {
		return blogFrom;
	}
	public void setBlogFrom(String blogFrom) {
		this.blogFrom = blogFrom;
	}
	
	
	
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public List<BlogResourceModel> getResource() {
		return resource;
	}
	/**
	 * Replaces the constructor's empty list, so passing null makes getResource return null.
	 */
	public void setResource(List<BlogResourceModel> resource) {
		this.resource = resource;
	}
	public List<BlogSecurityModel> getSecurity() {
		return security;
	}
	public void setSecurity(List<BlogSecurityModel> security) {
		this.security = security;
	}
	public List<String> getPublicTopic() {
		return publicTopic;
	}
	public void setPublicTopic(List<String> publicTopic) {
		this.publicTopic = publicTopic;
	}
	
	
	public List<String> getAtAccountName() {
		return atAccountName;
	}
	public void setAtAccountName(List<String> atAccountName) {
		this.atAccountName = atAccountName;
	}
	public List<String> getAtAccountIds() {
		return atAccountIds;
	}
	public void setAtAccountIds(List<String> atAccountIds) {
		this.atAccountIds = atAccountIds;
	}
	public BlogModel getSrcBlog() {
		return srcBlog;
	}
	public void setSrcBlog(BlogModel srcBlog) {
		this.srcBlog = srcBlog;
	}
	public BlogProjectTopicModel getProjectModel() {
		return projectModel;
	}
	public void setProjectModel(BlogProjectTopicModel projectModel) {
		this.projectModel = projectModel;
	}
	
	public String getPrivateGroupName() {
		return privateGroupName;
	}
	public void setPrivateGroupName(String privateGroupName) {
		this.privateGroupName = privateGroupName;
	}
	public String getPrivateDepartmentName() {
		return privateDepartmentName;
	}
	public void setPrivateDepartmentName(String privateDepartmentName) {
		this.privateDepartmentName = privateDepartmentName;
	}
	public String getReplyCommentBlogId() {
		return replyCommentBlogId;
	}
	public void setReplyCommentBlogId(String replyCommentBlogId) {
		this.replyCommentBlogId = replyCommentBlogId;
	}
	
	
}
