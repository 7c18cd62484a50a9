/*
 * A text field of a multipart form: a name with its string value.
 */
package com.quaviro.sled.http;

public class StringFormItem extends FormItem {

	protected String value;

	public StringFormItem(String key, String value) {
		super(key);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
