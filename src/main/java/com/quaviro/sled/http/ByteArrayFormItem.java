package com.quaviro.sled.http;

/**
 * A file part of a multipart form made from bytes in memory; without a MIME type the part gets
 * the default one.
 */
public class ByteArrayFormItem extends FormItem {

	protected byte[] data;
	protected String fileName;
	protected String mimeType;

	public ByteArrayFormItem(String key, byte[] data) {
		this(key, data, key, null);
	}

	public ByteArrayFormItem(String key, byte[] data, String fileName) {
		this(key, data, fileName, null);
	}

	public ByteArrayFormItem(String key, byte[] data, String fileName, String mimeType) {
		super(key);
		this.data = data;
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}
}
