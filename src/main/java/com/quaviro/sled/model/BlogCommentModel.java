/*
 * Maps blog comments to the ActiveAndroid table Comment, building on BlogModel's fields and adding
 * the ID and user name of the reply target. Its static helpers query by blogId for single
 * comments, and by srcBlogId with isForward=0 for the comment list of a source post, which
 * clearComment deletes.
 */
package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "Comment")
public class BlogCommentModel extends BlogModel implements Serializable {

	/**
	 * The serial version is the same value that BlogForwardModel declares.
	 */
	private static final long serialVersionUID = 8205802953608452613L;
	
	/**
	 * The check counts the rows with this blogId and reports true for one or more.
	 */
	public static boolean isExists(String blogId) {
		int count = new Select().from(BlogCommentModel.class)
							.where("blogId=?", blogId)
							.count();
		return count > 0;
	}
	
	/**
	 * The cast is needed because executeSingle is not typed to this class here. The result is null
	 * when no row has this blogId.
	 */
	public static BlogCommentModel getById(String blogId) {
		return (BlogCommentModel) new Select().from(BlogCommentModel.class)
							.where("blogId=?", blogId)
							.executeSingle();
	}
	
	@Column(name = "replyCommentBlogId")
	protected String replyCommentBlogId;
	@Column(name = "repliedUserId")
	protected String repliedUserId;
	@Column(name = "repliedUserName")
	protected String repliedUserName;

	public String getReplyCommentBlogId() {
		return replyCommentBlogId;
	}

	public void setReplyCommentBlogId(String replyCommentBlogId) {
		this.replyCommentBlogId = replyCommentBlogId;
	}

	public String getRepliedUserId() {
		return repliedUserId;
	}

	public void setRepliedUserId(String repliedUserId) {
		this.repliedUserId = repliedUserId;
	}
	
	public String getRepliedUserName() {
		return repliedUserName;
	}
	
	public void setRepliedUserName(String repliedUserName) {
		this.repliedUserName = repliedUserName;
	}
	
	/**
	 * The isForward=0 filter keeps only rows not flagged as forwards. There is no orderBy, so the
	 * list comes back in whatever order SQLite returns.
	 */
	public static List<BlogCommentModel> getCommentList(String srcBlogId) {
		return new Select().from(BlogCommentModel.class)
						.where("srcBlogId=? and isForward=0", srcBlogId)
						.execute();
	}
	
	/**
	 * The delete uses the same where clause as getCommentList, so it removes exactly the rows that
	 * method would return.
	 */
	public static void clearComment(String srcBlogId) {
		new Delete().from(BlogCommentModel.class)
					.where("srcBlogId=? and isForward=0", srcBlogId)
					.execute();
	}
}
