package com.quaviro.sled.app;

public class DownloadContext {
	public String url;
	public String savePath;
	public Long size;
	public boolean cancel;
	public Integer progress;
	protected DownloadAppNotification notification;
	public DownloadAppNotification getNotification() {
		return notification;
	}
	public void setNotification(DownloadAppNotification notification) {
		this.notification = notification;
	}

	/** Called once the download ends; cancel, success and failure each have their own hook. */
	public void onSuccess() {
	}
	public void onFail() {
	}
	public void onCancel() {
	}
	public void onFinish() {
	}
}
