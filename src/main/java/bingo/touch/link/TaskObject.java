/*
 * Carries one light-app task's settings between the code that starts it and the code that runs it;
 * every field is a plain property with no checks, so unset strings stay null, size stays 0 and the
 * flags stay false.
 */
package bingo.touch.link;

import java.util.HashMap;

/**
 * One light app to install, run or uninstall: its code (appId), name and versions, the package's
 * download URL and size in bytes, the start page, the install folder relative to the apps folder and
 * the name of the downloaded zip. cancel stops a running download.
 */
public class TaskObject {
	protected String appId;
	protected String appName;
	protected String appVersion;
	protected String appVersionCode;
	protected String downloadUrl;
	/**
	 * An int, so sizes above Integer.MAX_VALUE bytes (about 2 GiB) cannot be held.
	 */
	protected int size;
	protected String startPage;
	protected String appDir;
	protected String tempFileName;
	/**
	 * volatile so that setCancel from one thread is seen by a download running on another without
	 * locking.
	 */
	protected volatile boolean cancel;
	protected boolean debug;
	protected HashMap<String, String> param;
	protected Object oauthCookieObject;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getStartPage() {
		return startPage;
	}

	public void setStartPage(String startPage) {
		this.startPage = startPage;
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Returns the held map itself, so changes through it are seen by every holder of this task.
	 */
	public HashMap<String, String> getParam() {
		return param;
	}

	/**
	 * Stores the caller's map without copying; later changes by the caller show up here.
	 */
	public void setParam(HashMap<String, String> param) {
		this.param = param;
	}

	public Object getOauthCookieObject() {
		return oauthCookieObject;
	}

	public void setOauthCookieObject(Object oauthCookieObject) {
		this.oauthCookieObject = oauthCookieObject;
	}
}
