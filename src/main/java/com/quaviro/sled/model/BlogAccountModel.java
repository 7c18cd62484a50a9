/*
 * Stores blog account records in the ActiveAndroid table BlogAccount, with counts, images and
 * several integer flags for each account. Most members read or write single fields. toString
 * builds a one-line dump of most fields. saveSingleton looks up a stored row by instance ID, name
 * and type, and re-saves that row instead of this object when one exists.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "BlogAccount")
public class BlogAccountModel extends Model implements Serializable {

	/**
	 * These are the intended accountType codes; setAccountType stores any int without checking it
	 * against them.
	 */
	public static final int ACCOUNT_TYPE_PRIVATE = 0;
    public static final int ACCOUNT_TYPE_GROUP = 1;
	public static final int ACCOUNT_TYPE_DEPARTMENT = 2;
    public static final int ACCOUNT_TYPE_COMMON = 3;

	@Column(name = "accountId")
    private String accountId;
	
	@Column(name = "accountType")
	private int accountType;
	
	@Key
	@Column(name = "accountInstanceId")
	private String accountInstanceId;
	
	@Column(name = "accountName")
	private String accountName;
	
	@Column(name = "followCount")
	private int followCount;
	
	@Column(name = "funsCount")
	private int funsCount;
	
	@Column(name = "blogCount")
	private int blogCount;
	
	@Column(name = "accountImage")
	private String accountImage;
	
	@Column(name = "isEnabled")
	private boolean isEnabled;
	
	/**
	 * The flag is an int rather than a boolean, and its getter returns the raw int.
	 */
	@Column(name = "isNotifycation")
	private int isNotifycation;
	
	@Column(name = "accountBackground")
	private String accountBackground;
	
	/**
	 * Both flags start at 0 on new objects; getIsBlogManager turns its flag into a boolean, but
	 * getIsSelf returns the int unchanged.
	 */
	@Column(name = "isSelf")
	private int isSelf = 0;
	
    @Column(name = "isBlogManager")
    private int isBlogManager = 0;
	
	@Column(name = "isFollow")
	private int isFollow;
	
	public BlogAccountModel() {
		
	}
	
	/**
	 * Fields are appended in a fixed order ending with isSelf; isBlogManager and isFollow are left
	 * out of the text.
	 */
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("accountId: "+accountId+"; ");
		sb.append("accountType: "+accountType+"; ");
		sb.append("accountInstanceId: "+accountInstanceId+"; ");
		sb.append("accountName: "+accountName+"; ");
		sb.append("followCount: "+followCount+"; ");
		sb.append("funsCount: "+funsCount+"; ");
		sb.append("blogCount: "+blogCount+"; ");
		sb.append("isEnabled: "+isEnabled+"; ");
		sb.append("isNotifycation: "+isNotifycation+"; ");
		sb.append("accountImage: "+accountImage+"; ");
		sb.append("accountBackground: "+accountBackground+"; ");
		sb.append("isSelf: "+isSelf);
		return sb.toString();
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
	
	public String getAccountName() {
		return accountName;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	public int getFollowCount() {
		return followCount;
	}
	
	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}
	
	public int getFunsCount() {
		return funsCount;
	}
	
	public void setFunsCount(int funsCount) {
		this.funsCount = funsCount;
	}
	
	public int getBlogCount() {
		return blogCount;
	}
	
	public void setBlogCount(int blogCount) {
		this.blogCount = blogCount;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public int isNotifycation() {
		return isNotifycation;
	}
	
	public void setNotifycation(int isNotifycation) {
		this.isNotifycation = isNotifycation;
	}
	
	public String getAccountImage() {
		return accountImage;
	}
	
	public void setAccountImage(String accountImage) {
		this.accountImage = accountImage;
	}
	
	public String getAccountBackground() {
		return accountBackground;
	}
	
	public void setAccountBackground(String accountBackground) {
		this.accountBackground = accountBackground;
	}
	
	public int getIsSelf() {
		return isSelf;
	}
	
	public void setIsSelf(int isSelf) {
		this.isSelf = isSelf;
	}
	
	/**
	 * Only the value 1 counts as true; for example 0 or 2 both return false.
	 */
	public boolean getIsBlogManager() {
	    return isBlogManager == 1 ? true : false;
	}
	
	/**
	 * The setter takes the raw int while the getter returns a boolean, so pass 1 for true.
	 */
	public void setIsBlogManager(int isBlogManager) {
	    this.isBlogManager = isBlogManager;
	}
	
	public int getIsFollow() {
		return isFollow;
	}
	
	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}
	
	/**
	 * 重新保存与本账号的实例ID、名称和类型相同的已存账号，若无则保存本账号
	 */
	public void saveSingleton(){
		// The lookup matches on three columns at once, so an account that differs only in name or
		// type counts as a different account. When a match exists, that stored object is saved
		// with its own loaded values, and none of this instance's fields, such as counts or image,
		// are written. executeSingle yields one row even if several match.
		BlogAccountModel account = new Select().from(BlogAccountModel.class)
		.where("accountInstanceId=? and accountName=? and accountType=?", accountInstanceId, accountName, accountType).executeSingle();
		if (account == null) {
			save();
		} else {
			account.save();
		}
	}
}
