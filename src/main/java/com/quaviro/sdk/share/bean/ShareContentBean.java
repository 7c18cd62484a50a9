/*
 * Adds a local file path to ShareParam's fields, set and read with no checks.
 */
package com.quaviro.sdk.share.bean;

import com.quaviro.sdk.share.ShareParam;

/**
 * 应用内分享（ShareActionInvoker）组装的分享内容，比ShareParam多一个文件路径。
 */
public class ShareContentBean extends ShareParam {
	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
