/*
 * Stores one app entry per row of the ActiveAndroid table App, with static lookups and deletes
 * keyed on the appId or appCode column. The static helpers build Select or Delete queries whose
 * where clauses name columns as raw strings, so they depend on the @Column names below rather than
 * on the Java field names. getList returns every row sorted by the _order column, and new
 * instances carry order 99 until setOrder changes it. The other members are plain getters and
 * setters over the mapped columns, and none of them validates the values passed in.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The table name App and the quoted column names are what the queries in this class match against,
 * so renaming a column here means editing the matching where or orderBy string as well.
 */
@Table(name = "App")
public class AppModel extends Model implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable after compatible edits to the
	 * class; changing the number makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -8149889886552340092L;

	/**
	 * These three values are the codes meant for appType, as the getAppType comment lists them;
	 * setAppType does not check its argument, so any other int can still be stored.
	 */
	public static final int NATIVE_APP  = 1;
	public static final int BINGO_TOUCH = 2;
	public static final int WEB			= 3;
	
	/**
	 * The query has no where clause, so the result holds all rows, lowest _order first. For
	 * example, rows with orders 5, 99 and 1 come back as 1, 5, 99. Rows with equal _order have no
	 * defined relative order.
	 */
	public static List<AppModel> getList() {
		return new Select().from(AppModel.class).orderBy("_order asc").execute();
	}
	
	/**
	 * The argument is matched against the appId column despite its name. executeSingle yields null
	 * when no row matches and only one row when several share the same appId, because nothing here
	 * makes appId unique.
	 */
	public static AppModel getById(String instanceId) {
		return new Select().from(AppModel.class).where("appId=?", instanceId).executeSingle();
	}
	
	/**
	 * Same single-row lookup as getById, but on appCode: null when absent, and one arbitrary match
	 * when duplicates exist.
	 */
	public static AppModel getByCode(String appCode) {
		return new Select().from(AppModel.class).where("appCode=?", appCode).executeSingle();
	}
	
	/**
	 * The delete has no where clause, so it empties the whole App table.
	 */
	public static void deleteData(){
		new Delete().from(AppModel.class).execute();
	}
	
	/**
	 * This static overload takes a String, so it does not replace the inherited no-argument
	 * instance delete; it removes every row whose appId equals the argument, which can be more
	 * than one.
	 */
	public static void delete(String appId) {
		new Delete().from(AppModel.class).where("appId=?", appId).execute();
	}
	
	/**
	 * Removes every row with this appCode, not just the first one that getByCode would return.
	 */
	public static void deleteByCode(String appCode) {
		new Delete().from(AppModel.class).where("appCode=?", appCode).execute();
	}

	/**
	 * The appId column has no uniqueness declared here, so saving two models with the same appId
	 * can leave two rows behind.
	 */
	@Column(name = "appId")
	protected String appId;
	@Column(name = "appCode")
	protected String appCode;
	@Column(name = "appName")
	protected String appName;
	@Column(name = "appCategoryId")
	protected String appCategoryId;
	@Column(name = "downloadNum", defalut = "0")
	protected int downloadNum;
	@Column(name = "developer")
	protected String developer;
	@Column(name = "supportPlat", defalut = "0")
	protected int supportPlat;
	@Column(name = "appDescription")
	protected String appDescription;
	@Column(name = "appUrl")
	protected String appUrl;
	@Column(name = "authType", defalut = "0")
	protected int authType;
	@Column(name = "appType", defalut = "0")
	protected int appType;
	@Column(name = "appAction")
	protected String appAction;
	@Column(name = "currentVersionId")
	protected String currentVersionId;
	@Column(name = "appLevel", defalut = "0")
	protected int appLevel;
	@Column(name = "versionName")
	protected String versionName;
	@Column(name = "versionAlias")
	protected String versionAlias;
	@Column(name = "versionCode")
	protected String versionCode;
	@Column(name = "smallIcon")
	protected String smallIcon;
	@Column(name = "bigIcon")
	protected String bigIcon;
	@Column(name = "versionDescription")
	protected String versionDescription;
	@Column(name = "size", defalut = "0")
	protected int size;
	@Column(name = "downloadPath")
	protected String downloadPath;
	@Column(name = "publishDate")
	protected Date publishDate;
	@Column(name = "versionLevel", defalut = "0")
	protected int versionLevel;
	@Column(name = "supportResolution")
	protected String supportResolution;
	/**
	 * The column is called _order rather than order, which is an SQL keyword. getList sorts on
	 * this name. The initial 99 applies only to freshly constructed objects; loading a row
	 * overwrites it with the stored value.
	 */
	@Column(name = "_order")
	protected int order = 99;
	/**
	 * The three boolean flags default to false on new objects and to 0 in the column declaration.
	 */
	@Column(name = "isHidden", defalut="0")
	protected boolean isHidden;
	@Column(name = "isSilentInstallation", defalut="0")
	protected boolean isSilentInstallation;
	@Column(name = "isForceUpdate", defalut="0")
	protected boolean isForceUpdate;

	/**
	 * 应用ID
	 * 
	 * @return
	 */
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 应用简码
	 * 
	 * @return
	 */
	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	/**
	 * 应用名称
	 * 
	 * @return
	 */
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * 应用分类ID
	 * 
	 * @return
	 */
	public String getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(String appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	/**
	 * 下载次数
	 * 
	 * @return
	 */
	public int getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(int downloadNum) {
		this.downloadNum = downloadNum;
	}

	/**
	 * 开发商
	 * 
	 * @return
	 */
	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	/**
	 * 操作系统
	 * 
	 * @return
	 */
	public int getSupportPlat() {
		return supportPlat;
	}

	public void setSupportPlat(int supportPlat) {
		this.supportPlat = supportPlat;
	}

	/**
	 * 描述
	 * 
	 * @return
	 */
	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	/**
	 * 应用URL
	 * 
	 * @return
	 */
	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	/**
	 * 认证类型
	 * 
	 * @return
	 */
	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	/**
	 * 应用类别(1:原生应用；2：binngo.js应用；3：普通网页)
	 * 
	 * @return
	 */
	public int getAppType() {
		return appType;
	}

	/**
	 * No range check is made, so callers that branch on NATIVE_APP, BINGO_TOUCH or WEB must handle
	 * other values themselves.
	 */
	public void setAppType(int appType) {
		this.appType = appType;
	}

	/**
	 * 启动参数
	 * 
	 * @return
	 */
	public String getAppAction() {
		return appAction;
	}

	public void setAppAction(String appAction) {
		this.appAction = appAction;
	}

	/**
	 * 当前版本Id
	 * 
	 * @return
	 */
	public String getCurrentVersionId() {
		return currentVersionId;
	}

	public void setCurrentVersionId(String currentVersionId) {
		this.currentVersionId = currentVersionId;
	}

	/**
	 * 应用等级
	 */

	public int getAppLevel() {
		return appLevel;
	}

	public void setAppLevel(int appLevel) {
		this.appLevel = appLevel;
	}

	/**
	 * 版本名称
	 * 
	 * @return
	 */
	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * 版本别名
	 * 
	 * @return
	 */
	public String getVersionAlias() {
		return versionAlias;
	}

	public void setVersionAlias(String versionAlias) {
		this.versionAlias = versionAlias;
	}

	/**
	 * 版本号
	 * 
	 * @return
	 */
	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * 小图标
	 * 
	 * @return
	 */
	public String getSmallIcon() {
		return smallIcon;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	/**
	 * 大图标
	 * 
	 * @return
	 */
	public String getBigIcon() {
		return bigIcon;
	}

	public void setBigIcon(String bigIcon) {
		this.bigIcon = bigIcon;
	}

	/**
	 * 描述
	 * 
	 * @return
	 */
	public String getVersionDescription() {
		return versionDescription;
	}

	public void setVersionDescription(String versionDescription) {
		this.versionDescription = versionDescription;
	}

	/**
	 * 应用大小
	 * 
	 * @return
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * 下载地址
	 * 
	 * @return
	 */
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * 发布时间
	 * 
	 * @return
	 */
	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	/**
	 * 版本等级
	 * 
	 * @return
	 */
	public int getVersionLevel() {
		return versionLevel;
	}

	public void setVersionLevel(int versionLevel) {
		this.versionLevel = versionLevel;
	}

	/**
	 * 支持分辨率
	 * 
	 * @return
	 */
	public String getSupportResolution() {
		return supportResolution;
	}

	public void setSupportResolution(String supportResolution) {
		this.supportResolution = supportResolution;
	}
	
	/**
	 * This is the sort key used by getList; a smaller value places the app earlier in the list.
	 */
	public int getOrder() {
		return order;
	}
	
	/**
	 * The new value only affects getList ordering after the model is saved again.
	 */
	public void setOrder(int order) {
		this.order = order;
	}
	
	/**
	 * The accessor follows the isX and setX pattern for booleans, so the getter shares its name
	 * with the field.
	 */
	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	
	public boolean isSilentInstallation() {
		return isSilentInstallation;
	}

	public void setSilentInstallation(boolean isSilentInstallation) {
		this.isSilentInstallation = isSilentInstallation;
	}

	public boolean isForceUpdate() {
		return isForceUpdate;
	}

	public void setForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	} 
}
