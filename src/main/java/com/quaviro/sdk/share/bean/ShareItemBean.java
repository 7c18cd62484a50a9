/*
 * Immutable after construction: the three values come only through the constructor, which accepts
 * nulls, and are read back unchanged.
 */
package com.quaviro.sdk.share.bean;

/**
 * 分享选择列表中的一项（ShareContentSelectView显示）：标题、描述和地址。
 */
public class ShareItemBean {
	private String title;
	private String desc;
	private String uri;

	public ShareItemBean(String title, String desc, String uri) {
		this.title = title;
		this.desc = desc;
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getUri() {
		return uri;
	}
}
