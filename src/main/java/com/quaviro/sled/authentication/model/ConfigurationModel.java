/*
 * Holds the addresses of one selectable server environment in eight plain string fields, each with
 * a getter and a setter. Nothing is checked, derived or defaulted here, so a field that was never
 * set reads as null.
 */
package com.quaviro.sled.authentication.model;

/**
 * One server environment offered by ServiceConfigurationActivity: the addresses it stores
 * through SharedPrefManager.saveServerSetting when the user picks it.
 */
public class ConfigurationModel {

	private String serverName;
	private String SSOServerUrl;
	private String UAMServerUrl;
	/**
	 * The push server's host and port are kept as two separate fields rather than as one URL.
	 */
	private String BPNSServerIP;
	/**
	 * The port is kept as text. It is stored as typed and is not parsed to a number in this class.
	 */
	private String BPNSServerPort;
	private String diskOneApiUrl;
	private String downloadApkUrl;
	private String updateUrl;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getSSOServerUrl() {
		return SSOServerUrl;
	}

	public void setSSOServerUrl(String SSOServerUrl) {
		this.SSOServerUrl = SSOServerUrl;
	}

	public String getUAMServerUrl() {
		return UAMServerUrl;
	}

	public void setUAMServerUrl(String UAMServerUrl) {
		this.UAMServerUrl = UAMServerUrl;
	}

	public String getBPNSServerIP() {
		return BPNSServerIP;
	}

	public void setBPNSServerIP(String BPNSServerIP) {
		this.BPNSServerIP = BPNSServerIP;
	}

	public String getBPNSServerPort() {
		return BPNSServerPort;
	}

	public void setBPNSServerPort(String BPNSServerPort) {
		this.BPNSServerPort = BPNSServerPort;
	}

	public String getDiskOneApiUrl() {
		return diskOneApiUrl;
	}

	public void setDiskOneApiUrl(String diskOneApiUrl) {
		this.diskOneApiUrl = diskOneApiUrl;
	}

	public String getDownloadApkUrl() {
		return downloadApkUrl;
	}

	public void setDownloadApkUrl(String downloadApkUrl) {
		this.downloadApkUrl = downloadApkUrl;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
}
