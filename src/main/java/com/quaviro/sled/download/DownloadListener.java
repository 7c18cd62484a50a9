package com.quaviro.sled.download;

/**
 * Callbacks of a download (app packages, light apps, files); override the ones needed.
 * downloadFinish follows success, failure and cancel alike.
 */
public abstract class DownloadListener {

	public void downloadStart() {
	}

	/**
	 * @param progress percent done, 0 to 100
	 */
	public void downloadUpdate(int progress) {
	}

	public void downloadSuccess() {
	}

	public void downloadFail() {
	}

	public void downloadCancel() {
	}

	public void downloadFinish() {
	}
}
