package com.quaviro.sled.http;

/**
 * One field of a form body (FormEntity): a name with a text, a file or bytes.
 */
public abstract class FormItem {

	protected String key;

	public FormItem(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
