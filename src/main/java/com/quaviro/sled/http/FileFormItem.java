package com.quaviro.sled.http;

/**
 * A file part of a multipart form, read from a local path.
 */
public class FileFormItem extends FormItem {

	protected String filePath;

	public FileFormItem(String key, String filePath) {
		super(key);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
